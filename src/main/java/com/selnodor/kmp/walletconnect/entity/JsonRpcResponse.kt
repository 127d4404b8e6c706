/*
 * Serializable JSON-RPC response envelope that matches a request by id and carries an optional
 * generic result.
 */
package com.selnodor.kmp.walletconnect.entity

import kotlinx.serialization.Serializable

@Serializable
data class JsonRpcResponse<T>(
    val jsonrpc: String,
    val id: Long,
    val result: T?
)
