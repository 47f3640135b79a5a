package com.evlarix.android.crypto

import java.security.GeneralSecurityException

/**
 * A KEX **offer** receipt check failed. Carries a stable [reason] tag.
 */
class KexDropError(val reason: KexDropReason, message: String) : GeneralSecurityException(message)
