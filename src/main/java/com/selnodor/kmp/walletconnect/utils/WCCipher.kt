/*
 * Encrypts and decrypts payloads with AES-CBC and PKCS7 padding under a hex-encoded key, and
 * authenticates them with HMAC-SHA256 over the ciphertext followed by the IV. encrypt draws a
 * fresh random IV and returns data, IV and HMAC as hex text; decrypt parses that JSON form, checks
 * the HMAC, then decrypts.
 */
package com.selnodor.kmp.walletconnect.utils

import com.selnodor.kmp.walletconnect.entity.WCEncryptedPayload
import com.soywiz.krypto.AES
import com.soywiz.krypto.CipherPadding
import com.soywiz.krypto.HMAC
import com.soywiz.krypto.SecureRandom
import com.soywiz.krypto.encoding.fromHex

object WCCipher {

    @OptIn(ExperimentalStdlibApi::class)
    fun decrypt(payload: String, key: String): String {
        val decoded = JSON.decodeFromString(WCEncryptedPayload.serializer(), payload)
        val hmac = HMAC.hmacSHA256(
            key.fromHex(),
            decoded.data.fromHex() + decoded.iv.fromHex()
        ).hex
        
        // A mismatch throws Error, so nothing is decrypted unless the HMAC hex string matches
        // exactly.
        if (hmac != decoded.hmac) {
            throw Error("calculated hmac:$hmac is not equals to hmac:${decoded.hmac}")
        }
        
        return AES.decryptAesCbc(
            decoded.data.fromHex(),
            key.fromHex(),
            decoded.iv.fromHex(),
            CipherPadding.PKCS7Padding
        ).decodeToString()
    }

    @OptIn(ExperimentalStdlibApi::class)
    fun encrypt(payload: String, key: String): WCEncryptedPayload {
        // Sixteen bytes is one AES block, the IV length CBC needs; a new IV per call keeps
        // repeated payloads from encrypting alike.
        val iv = createRandomBytes(16)
        val data: ByteArray = AES.encryptAesCbc(
            payload.encodeToByteArray(),
            key.fromHex(),
            iv,
            CipherPadding.PKCS7Padding
        )
        
        return WCEncryptedPayload(
            data.hex(),
            iv.hex(),
            HMAC.hmacSHA256(key.fromHex(), data + iv).hex
        )
    }

    private fun createRandomBytes(size: Int): ByteArray {
        val randomBytes = ByteArray(size)
        SecureRandom.nextBytes(randomBytes)
        return randomBytes
    }

}
