package com.evlarix.android.net

/** Result of uploading our X25519 public key — three-state semantics. */
sealed class X25519KeyUploadResult {
    /** Server stored our X25519 pub key. */
    object Ok : X25519KeyUploadResult()
    /** Server already has an X25519 pub key for this UserID. */
    object AlreadySet : X25519KeyUploadResult()
    /** Any other failure, with the status code and response body. */
    data class Rejected(val code: Int, val body: String) : X25519KeyUploadResult()
}
