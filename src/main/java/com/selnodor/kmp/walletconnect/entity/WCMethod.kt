/*
 * Models the JSON-RPC traffic of a session. Request and CustomRequest are what WCSession can send,
 * and Response and Error are what its send returns. Of these, only the nested Params and
 * RequestResponse are serializable, and WCSession builds the wire request itself.
 */
package com.selnodor.kmp.walletconnect.entity

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

sealed class WCMethod {

    data class Request(
        val id: Long,
        val method: WCMethodType,
        val params: List<Params>
    ) : WCMethod() {
        /**
         * Encoded with no type field, so Request and Update go out as plain objects.
         */
        @Serializable
        sealed interface Params {
            @Serializable
            data class Request(
                val chainId: Long?,
                val peerId: String,
                val peerMeta: WCPeerMeta
            ) : Params

            @Serializable
            data class Update(
                val approved: Boolean,
                val chainId: Long?,
                val accounts: List<String>?
            ) : Params
        }
    }

    data class CustomRequest(
        val id: Long,
        val method: String,
        val params: JsonArray
    ) : WCMethod()

    /** result: a RequestResponse for a session request, else the wallet's JsonElement. */
    data class Response(
        val id: Long,
        val result: Any?
    ) : WCMethod() {
        /**
         * Decoded from the reply to a session request, with absent optional fields left null.
         */
        @Serializable
        data class RequestResponse(
            val approved: Boolean,
            val chainId: Long? = null,
            val peerId: String,
            val peerMeta: WCPeerMeta? = null,
            val accounts: List<String>? = null
        )
    }

    /** A JSON-RPC error; a wallet's rejection may carry no code. */
    data class Error(
        val code: Long?,
        val error: String
    ) : WCMethod()
}
