/*
 * Holds optional descriptive metadata about a peer for serialization.
 */
package com.selnodor.kmp.walletconnect.entity

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input where any key is missing.
 */
@Serializable
data class WCPeerMeta(
    val description: String? = null,
    val icons: List<String>? = null,
    val name: String? = null,
    val url: String? = null
)
