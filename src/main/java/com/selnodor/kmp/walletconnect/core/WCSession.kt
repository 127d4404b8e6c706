/*
 * Carries one encrypted JSON-RPC channel to a wallet over a bridge websocket. connectSocket opens
 * the socket, subscribes to clientId and starts a reader that turns each pub frame into a
 * decrypted message on a shared flow. It must run before send or disconnect, since socket is
 * lateinit. send publishes a request and waits on that flow for the reply with the same id, and
 * the reply to a session request sets peerId for all later publishes.
 */
package com.selnodor.kmp.walletconnect.core

import com.selnodor.kmp.walletconnect.entity.JsonRpcRequest
import com.selnodor.kmp.walletconnect.entity.JsonRpcResponse
import com.selnodor.kmp.walletconnect.entity.WCEncryptedPayload
import com.selnodor.kmp.walletconnect.entity.WCMethod
import com.selnodor.kmp.walletconnect.entity.WCMethodType
import com.selnodor.kmp.walletconnect.entity.WCSessionConfig
import com.selnodor.kmp.walletconnect.utils.JSON
import com.selnodor.kmp.walletconnect.utils.WCCipher
import com.selnodor.kmp.walletconnect.utils.WCLogger
import com.selnodor.kmp.walletconnect.websocket.httpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** A bridge frame: "sub" listens on a topic, "pub" sends to its listeners. */
@Serializable
private class SocketMessage(val topic: String, val type: String, val payload: String, val silent: Boolean)

/** Listens on the clientId topic; publishes to the handshake topic, then to the wallet's peerId. */
class WCSession(
    private val config: WCSessionConfig,
    private val clientId: String,
    private var peerId: String? = null
) {
    private val client = httpClient()
    private lateinit var socket: DefaultClientWebSocketSession

    /** Decrypted messages of the wallet; null once the socket has closed. */
    private val messages = MutableSharedFlow<JsonObject?>()

    suspend fun connectSocket() {
        socket = client.webSocketSession(config.bridge.replaceFirst("http", "ws"))
        // Subscribing makes the bridge forward messages sent to clientId to this socket.
        socketSend(clientId, "sub", "")
        CoroutineScope(Dispatchers.Default).launch {
            // Any throw ends the loop for good, whether from a closed channel, a frame that does
            // not decode or a payload that fails decryption.
            runCatching {
                for (frame in socket.incoming) {
                    val text = (frame as? Frame.Text)?.readText() ?: continue
                    WCLogger.log("<== $text")
                    val message = JSON.decodeFromString(SocketMessage.serializer(), text)
                    if (message.type == "pub") {
                        // A shared flow with no replay drops the message when nothing is
                        // collecting, so only a send that is already waiting sees it.
                        messages.emit(JSON.parseToJsonElement(WCCipher.decrypt(message.payload, config.key)).jsonObject)
                    }
                }
            }.onFailure { WCLogger.log("socket closed: $it") }
            // The null marks the end, so a send blocked on a reply fails instead of waiting
            // forever.
            messages.emit(null)
        }
    }

    suspend fun send(method: WCMethod): WCMethod {
        val request = method.toJsonRpcRequest()
        // onSubscription publishes only after the collector is attached, so a fast reply cannot
        // slip past. The filter skips calls the wallet starts itself, which carry a method, and
        // replies to other ids.
        val reply = messages.onSubscription { publish(request) }
            .first { it == null || (it["method"] == null && it["id"]?.jsonPrimitive?.longOrNull == request.id) }
            ?: throw Error("Socket closed")
        val error = reply["error"]
        if (error is JsonObject) {
            // For example, {"code":-32601,"message":"Method not found"} becomes Error(-32601,
            // "Method not found"). A missing or non-integer code gives null, and a missing message
            // gives an empty string.
            return WCMethod.Error(error["code"]?.jsonPrimitive?.longOrNull, error["message"]?.jsonPrimitive?.content.orEmpty())
        }
        val result = JSON.decodeFromJsonElement(JsonRpcResponse.serializer(JsonElement.serializer()), reply).result
        // Every method other than wc_sessionRequest gets the raw result back.
        if (request.method != WCMethodType.SESSION_REQUEST.method) return WCMethod.Response(request.id, result)
        val response = JSON.decodeFromJsonElement(WCMethod.Response.RequestResponse.serializer(), result!!)
        // From here on, publish addresses the wallet's own topic instead of config.topic.
        peerId = response.peerId
        return WCMethod.Response(request.id, response)
    }

    /** Tells the wallet that the session ends, without waiting for a reply, and closes the socket. */
    suspend fun disconnect(id: Long) {
        val update = WCMethod.Request.Params.Update(approved = false, chainId = null, accounts = null)
        publish(WCMethod.Request(id, WCMethodType.SESSION_UPDATE, listOf(update)).toJsonRpcRequest())
        close()
    }

    suspend fun close() {
        // The guard lets close run even when connectSocket never assigned a socket.
        if (::socket.isInitialized) socket.close()
        client.close()
    }

    /**
     * Request params go through their serializer into a JsonArray, CustomRequest params pass as
     * given, and a Response or Error throws.
     */
    private fun WCMethod.toJsonRpcRequest(): JsonRpcRequest<JsonArray> = when (this) {
        is WCMethod.Request -> JsonRpcRequest(
            id, "2.0", method.method,
            JSON.encodeToJsonElement(ListSerializer(WCMethod.Request.Params.serializer()), params) as JsonArray
        )
        is WCMethod.CustomRequest -> JsonRpcRequest(id, "2.0", method, params)
        else -> throw Error("Not a request: $this")
    }

    private suspend fun publish(request: JsonRpcRequest<JsonArray>) {
        val payload = WCCipher.encrypt(JSON.encodeToString(JsonRpcRequest.serializer(JsonArray.serializer()), request), config.key)
        // The encrypted payload travels as a JSON string inside the payload field of the bridge
        // frame.
        socketSend(peerId ?: config.topic, "pub", JSON.encodeToString(WCEncryptedPayload.serializer(), payload))
    }

    private suspend fun socketSend(topic: String, type: String, payload: String) {
        val text = JSON.encodeToString(SocketMessage.serializer(), SocketMessage(topic, type, payload, true))
        WCLogger.log("==> $text")
        socket.send(Frame.Text(text))
    }
}
