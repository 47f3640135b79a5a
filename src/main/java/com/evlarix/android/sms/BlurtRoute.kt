/*
 * Names the two routes for a blurt: SMS gateway or normal.
 */
package com.evlarix.android.sms

enum class BlurtRoute { SMS_GATEWAY, NORMAL }
