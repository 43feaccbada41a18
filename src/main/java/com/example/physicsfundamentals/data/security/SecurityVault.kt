/*
 * Encrypts and decrypts strings and byte arrays with AES-GCM, using either a caller-supplied raw
 * key or a lazily created per-process key. The encrypt and decrypt methods wrap encryptBytes and
 * decryptBytes, turning UTF-8 text into Base64 without line breaks and back. Each encryption takes
 * a fresh 12-byte IV from the shared SecureRandom and prepends it to the ciphertext, so
 * decryptBytes splits the first 12 bytes back off. Decryption failures come back as null, while
 * encryption lets exceptions propagate.
 */
package com.example.physicsfundamentals.data.security

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

@Suppress("unused")
object SecurityVault {

    private const val AES_KEY_ALGORITHM = "AES"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val KEY_SIZE_BITS = 256
    private const val GCM_IV_LENGTH_BYTES = 12
    private const val GCM_TAG_LENGTH_BITS = 128

    /**
     * A single instance serves both IV and key generation and is created on first use.
     */
    private val secureRandom: SecureRandom by lazy { SecureRandom() }

    val publicClientIdentifier: String
        get() = "PhysicsFundamentals-Android-Client"

    // Default key: a random 256-bit AES key, made once per process and never stored.
    private val defaultProcessKeySpec: SecretKeySpec by lazy {
        // Data sealed with the default key decrypts only within this process.
        SecretKeySpec(generateKey(), AES_KEY_ALGORITHM)
    }

    /**
     * Verifies runtime security readiness.
     */
    fun verifyRuntimeSecurity(): Boolean {
        return try {
            // This only checks that the provider offers the transformation; the cipher instance is
            // discarded.
            Cipher.getInstance(TRANSFORMATION)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Generates a cryptographically secure random IV (Initialization Vector) for each encryption.
     */
    fun generateDynamicIv(): ByteArray {
        val iv = ByteArray(GCM_IV_LENGTH_BYTES)
        secureRandom.nextBytes(iv)
        return iv
    }

    /**
     * Generates a new secure AES-256 dynamic key.
     */
    fun generateKey(): ByteArray {
        val keyGenerator = KeyGenerator.getInstance(AES_KEY_ALGORITHM)
        keyGenerator.init(KEY_SIZE_BITS, secureRandom)
        // For a 256-bit key, encoded yields 32 raw bytes, which can be passed back as secretKey.
        return keyGenerator.generateKey().encoded
    }

    /**
     * Encrypts a String securely with AES/GCM using dynamic prepended IV.
     */
    fun encrypt(plainText: String, secretKey: ByteArray? = null): String {
        val plainBytes = plainText.toByteArray(StandardCharsets.UTF_8)
        val encryptedPayload = encryptBytes(plainBytes, secretKey)
        return Base64.encodeToString(encryptedPayload, Base64.NO_WRAP)
    }

    /**
     * Decrypts a Base64 String securely with AES/GCM.
     */
    fun decrypt(cipherTextBase64: String, secretKey: ByteArray? = null): String? {
        return try {
            // Malformed Base64 throws here and is caught below, so the caller gets null just as
            // for a failed decryption.
            val payloadBytes = Base64.decode(cipherTextBase64, Base64.NO_WRAP)
            val decryptedBytes = decryptBytes(payloadBytes, secretKey)
            decryptedBytes?.let { String(it, StandardCharsets.UTF_8) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Encrypts byte array using AES/GCM with security dynamic IV prepended.
     */
    fun encryptBytes(plainBytes: ByteArray, secretKey: ByteArray? = null): ByteArray {
        val iv = generateDynamicIv()
        // A supplied key must be 16, 24 or 32 bytes; other lengths make cipher.init throw, and
        // here that exception reaches the caller.
        val keySpec = if (secretKey != null) {
            SecretKeySpec(secretKey, AES_KEY_ALGORITHM)
        } else {
            defaultProcessKeySpec
        }

        val gcmParameterSpec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmParameterSpec)

        // GCM appends the 16-byte tag to the output, so 5 plaintext bytes give 21 bytes here and a
        // 33-byte combined payload.
        val cipherText = cipher.doFinal(plainBytes)
        val combined = ByteArray(iv.size + cipherText.size)
        System.arraycopy(iv, 0, combined, 0, iv.size)
        System.arraycopy(cipherText, 0, combined, iv.size, cipherText.size)

        return combined
    }

    /**
     * Decrypts AES/GCM byte array using prepended dynamic IV securely.
     */
    fun decryptBytes(encryptedPayload: ByteArray, secretKey: ByteArray? = null): ByteArray? {
        // 12 IV bytes plus a 16-byte tag gives 28 bytes, the size of an encrypted empty input;
        // anything shorter returns null before any cipher work.
        if (encryptedPayload.size < GCM_IV_LENGTH_BYTES + (GCM_TAG_LENGTH_BITS / 8)) {
            return null
        }

        try {
            val iv = ByteArray(GCM_IV_LENGTH_BYTES)
            System.arraycopy(encryptedPayload, 0, iv, 0, iv.size)

            // The remainder still holds the trailing tag, which doFinal checks before releasing
            // plaintext.
            val cipherTextLength = encryptedPayload.size - iv.size
            val cipherText = ByteArray(cipherTextLength)
            System.arraycopy(encryptedPayload, iv.size, cipherText, 0, cipherText.size)

            val keySpec = if (secretKey != null) {
                SecretKeySpec(secretKey, AES_KEY_ALGORITHM)
            } else {
                defaultProcessKeySpec
            }

            val gcmParameterSpec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmParameterSpec)

            // A wrong key, a different IV or altered bytes fail the tag check, and the exception
            // is turned into null below.
            return cipher.doFinal(cipherText)
        } catch (_: Exception) {
            return null
        }
    }
}
