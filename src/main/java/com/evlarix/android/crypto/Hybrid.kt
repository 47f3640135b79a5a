package com.evlarix.android.crypto

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * RSA key plumbing for the keys the relay hands out at register: PEM parsing
 * and the SHA256withRSA request signature.
 */
object Hybrid {

    /** Parse an X.509 SubjectPublicKeyInfo PEM (`-----BEGIN PUBLIC KEY-----`) into an RSA key. */
    fun parsePublicKey(pem: String): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(pemBody(pem)))

    /** Parse a PKCS#8 PEM (`-----BEGIN PRIVATE KEY-----`) into an RSA key. */
    fun parsePrivateKey(pem: String): PrivateKey =
        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(pemBody(pem)))

    /**
     * RSASSA-PKCS1-v1_5 with SHA-256 over [data], returned as standard base64
     * (no line breaks) for a JSON `"signature"` field.
     */
    fun signSha256Rsa(data: ByteArray, key: PrivateKey): String {
        val s = Signature.getInstance("SHA256withRSA")
        s.initSign(key)
        s.update(data)
        return Base64.getEncoder().encodeToString(s.sign())
    }

    /**
     * DER bytes of a PEM block: drops the BEGIN/END lines and every whitespace
     * character (also a literal `\n` left by JSON double-escaping), then base64-decodes.
     * Bare base64 without armor is accepted too.
     */
    private fun pemBody(pem: String): ByteArray {
        val b64 = pem
            .replace(Regex("-----(BEGIN|END) [A-Z0-9 ]+-----"), "")
            .replace("\\n", "")
            .replace(Regex("\\s"), "")
        require(b64.isNotEmpty()) { "empty PEM" }
        return Base64.getDecoder().decode(b64)
    }
}
