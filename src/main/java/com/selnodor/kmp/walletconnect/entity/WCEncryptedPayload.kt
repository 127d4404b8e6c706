package com.selnodor.kmp.walletconnect.entity

import kotlinx.serialization.Serializable

/** Hex of the AES-CBC ciphertext, its IV and the HMAC-SHA256 of both. */
@Serializable
data class WCEncryptedPayload(
    val data: String,
    val iv: String,
    val hmac: String
)
