/*
 * Serializable JSON-RPC request envelope whose params type is generic and whose method may be
 * null.
 */
package com.selnodor.kmp.walletconnect.entity

import kotlinx.serialization.Serializable

@Serializable
data class JsonRpcRequest<T>(
    val id: Long,
    val jsonrpc: String,
    val method: String?,
    val params: T
)
