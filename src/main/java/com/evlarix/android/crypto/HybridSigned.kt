package com.evlarix.android.crypto

import android.util.Base64
import java.security.InvalidAlgorithmParameterException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Hybrid signed envelope scheme:
 *   - RSA-OAEP/SHA-256 wraps a fresh AES-256 key for the receiver.
 *   - RSA-PSS/SHA-256 signature, prepended as the first 256 bytes of the
 *     inner bundle that is sealed with AES-GCM. Only the ciphertext +
 *     wrapped key + iv travel in the [Envelope]; the signature is hidden
 *     inside the ciphertext.
 *   - AES/GCM/NoPadding with a 96-bit iv, 128-bit tag.
 *
 * AAD: none. `Signature.initSign(priv).update(plaintext)` hashes with
 * SHA-256 internally before PSS-signing, so [encrypt] doesn't apply an
 * explicit pre-hash to the signed data.
 */
object HybridSigned {

    private const val RSA_TRANSFORM = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
    private const val AES_TRANSFORM = "AES/GCM/NoPadding"
    private const val AES_KEY_BITS  = 256
    private const val SIG_BYTES     = 256
    private const val GCM_IV_BYTES  = 12
    private const val GCM_TAG_BITS  = 128
    private const val PSS_SALT_BYTES = 32

    private val random = SecureRandom()

    /**
     * Explicit RSA-PSS(SHA-256, MGF1-SHA-256, saltLen=32) parameter spec,
     * so the salt length doesn't depend on the provider's default.
     */
    private val pssParams = PSSParameterSpec(
        "SHA-256", "MGF1",
        MGF1ParameterSpec.SHA256,
        PSS_SALT_BYTES,
        1,
    )

    /**
     * Resolve the RSA-PSS Signature implementation. Tries
     * `SHA256withRSA/PSS` first and falls back to the `RSASSA-PSS`
     * alias; either way [pssParams] is applied.
     *
     * Throws [NoSuchAlgorithmException] when neither name resolves.
     */
    private fun pssSignerInstance(): Signature {
        val candidates = listOf("SHA256withRSA/PSS", "RSASSA-PSS")
        var lastErr: Throwable? = null
        // Names are tried in order; one that exists but rejects the PSS parameters also falls
        // through to the next.
        for (name in candidates) {
            try {
                val s = Signature.getInstance(name)
                // Parameters are set before initSign or initVerify. Each call builds a new
                // Signature, so no instance is shared between calls.
                s.setParameter(pssParams)
                return s
            } catch (e: NoSuchAlgorithmException) {
                lastErr = e
            } catch (e: InvalidAlgorithmParameterException) {
                lastErr = e
            }
        }
        throw NoSuchAlgorithmException(
            "no RSA-PSS Signature provider on this platform; tried ${candidates.joinToString()}",
            lastErr,
        )
    }

    /**
     * Encrypt [plaintext] for [receiverPublicKey], signed by
     * [senderPrivateKey]. The signature is prepended to the plaintext
     * before the AES-GCM seal; the receiver re-splits. The RSA-wrapped
     * AES key, the iv and the ciphertext are Base64 (no wrap) encoded
     * into the [Envelope].
     *
     * Throws [IllegalArgumentException] if the sender's RSA modulus
     * doesn't produce a strict 256-byte PSS signature: with a non-2048-bit
     * sender key the signature blob would be the wrong length and the
     * inner bundle could not be split back.
     */
    fun encrypt(
        plaintext: ByteArray,
        senderPrivateKey: PrivateKey,
        receiverPublicKey: PublicKey,
    ): Envelope {
        // Digest is computed and discarded; the PSS Signature hashes internally.
        MessageDigest.getInstance("SHA-256").digest(plaintext)

        val signer = pssSignerInstance()
        signer.initSign(senderPrivateKey)
        signer.update(plaintext)
        val sigBytes = signer.sign()
        // A PSS signature is as long as the signer's modulus, so 256 bytes means a 2048-bit key;
        // decrypt splits at this fixed offset.
        require(sigBytes.size == SIG_BYTES) {
            "RSA-PSS signature size ${sigBytes.size} != expected $SIG_BYTES " +
                "(non-RSA-2048 sender key? would break inner-bundle split)"
        }

        // Layout is [256-byte signature][plaintext]. A 10-byte plaintext gives 266 inner bytes and
        // 282 ciphertext bytes after the 16-byte tag.
        val inner = ByteArray(sigBytes.size + plaintext.size)
        System.arraycopy(sigBytes, 0, inner, 0, sigBytes.size)
        System.arraycopy(plaintext, 0, inner, sigBytes.size, plaintext.size)

        val keyGen = KeyGenerator.getInstance("AES").apply { init(AES_KEY_BITS) }
        val aesKey = keyGen.generateKey()

        // The key is new on every call, so a random iv is never reused under the same key.
        val iv = ByteArray(GCM_IV_BYTES).also { random.nextBytes(it) }
        val aesCipher = Cipher.getInstance(AES_TRANSFORM).apply {
            init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(GCM_TAG_BITS, iv))
        }
        val ciphertext = aesCipher.doFinal(inner)

        val rsaCipher = Cipher.getInstance(RSA_TRANSFORM).apply {
            init(Cipher.ENCRYPT_MODE, receiverPublicKey)
        }
        // The 32-byte AES key fits easily in OAEP-SHA-256, which holds 190 bytes under a 2048-bit
        // receiver key.
        val wrapped = rsaCipher.doFinal(aesKey.encoded)

        return Envelope(
            wrappedKey = Base64.encodeToString(wrapped, Base64.NO_WRAP),
            iv = Base64.encodeToString(iv, Base64.NO_WRAP),
            ciphertext = Base64.encodeToString(ciphertext, Base64.NO_WRAP),
            suite = "hybrid-signed",
        )
    }

    /**
     * Decrypt [envelope] and verify the inner RSA-PSS signature against
     * [senderPublicKey]. Returns `(plaintext, signatureOk)`. The
     * plaintext is returned even on signature mismatch. If the inner
     * bundle is too short to hold a signature and any plaintext, returns
     * an empty array and `false`.
     */
    fun decrypt(
        envelope: Envelope,
        ownPrivateKey: PrivateKey,
        senderPublicKey: PublicKey,
    ): Pair<ByteArray, Boolean> {
        // DEFAULT decoding also accepts the NO_WRAP text produced by encrypt.
        val wrapped = Base64.decode(envelope.wrappedKey, Base64.DEFAULT)
        val iv = Base64.decode(envelope.iv, Base64.DEFAULT)
        val ciphertext = Base64.decode(envelope.ciphertext, Base64.DEFAULT)

        val rsaCipher = Cipher.getInstance(RSA_TRANSFORM).apply {
            init(Cipher.DECRYPT_MODE, ownPrivateKey)
        }
        val aesKeyBytes = rsaCipher.doFinal(wrapped)

        val aesKey = SecretKeySpec(aesKeyBytes, "AES")
        val aesCipher = Cipher.getInstance(AES_TRANSFORM).apply {
            init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(GCM_TAG_BITS, iv))
        }
        // GCM checks the 128-bit tag here and throws on any change to ciphertext, iv or key,
        // before the signature is looked at.
        val inner = aesCipher.doFinal(ciphertext)

        // Encrypt always puts 256 signature bytes in front, so an empty plaintext gives exactly
        // 256 bytes here and comes back as an empty array with false.
        if (inner.size <= SIG_BYTES) {
            return Pair(ByteArray(0), false)
        }
        val sigBytes = inner.copyOfRange(0, SIG_BYTES)
        val plaintext = inner.copyOfRange(SIG_BYTES, inner.size)

        // Digest is computed and discarded, as in encrypt().
        MessageDigest.getInstance("SHA-256").digest(plaintext)

        val verifier = pssSignerInstance()
        verifier.initVerify(senderPublicKey)
        verifier.update(plaintext)
        // Verify can throw on a malformed signature blob; runCatching turns any such throw into
        // false, so this step never propagates an exception.
        val ok = runCatching { verifier.verify(sigBytes) }.getOrDefault(false)
        return Pair(plaintext, ok)
    }
}
