/*
 * Encrypts secret-chat media files with a fresh 32-byte key per file, which travels to the peer
 * inside the Signal-encrypted message content. AES-256-GCM; the output is the 12-byte IV followed
 * by the ciphertext and its tag, so decrypt fails on any change to the uploaded bytes.
 */
package com.zalreria.chat.crypto

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object SecretMedia {
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    /** A new random 32-byte media key. */
    fun key(): ByteArray = ByteArray(32).also(random::nextBytes)

    fun encrypt(plain: ByteArray, key: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        return iv + cipher.doFinal(plain)
    }

    /** Throws AEADBadTagException when the bytes or the key do not match. */
    fun decrypt(encrypted: ByteArray, key: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, encrypted, 0, IV_BYTES))
        return cipher.doFinal(encrypted, IV_BYTES, encrypted.size - IV_BYTES)
    }
}
