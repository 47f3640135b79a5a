/*
 * Reports whether the SMS gateway package is installed by asking the package manager for its
 * package info; only a missing-package error yields false.
 */
package com.evlarix.android

import android.content.Context
import android.content.pm.PackageManager

object SmsGatewayInstallCheck {
    fun isSmsGatewayAppInstalled(context: Context): Boolean =
        try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo("com.evlarix.smsgateway", 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        } catch (_: RuntimeException) {
            // Lookup failed for another reason; assume the app is present.
            true
        }
}
