/*
 * A serializable record of one paired wallet, which the store persists and the manager rebuilds a
 * session from.
 */
package com.selnodor.kmp.walletconnect.entity

import kotlinx.serialization.Serializable

@Serializable
data class WCConnection(
    val connectionId: String,
    val chainId: Long,
    val sessionConfig: WCSessionConfig,
    val peerId: String,
    val peerMeta: WCPeerMeta?,
    val clientId: String,
    val clientMeta: WCPeerMeta,
    val accounts: List<String>
)
