/*
 * Defines an open GeneralSecurityException base type for TCAE1 errors, carrying only a message.
 */
package com.evlarix.android.crypto

import java.security.GeneralSecurityException

open class Tcae1Error(message: String) : GeneralSecurityException(message)
