/*
 * Connects to a peer by opening a WCSession socket, sending a session request and waiting for the
 * reply, then turns an approved reply into a WCConnection. A WCCollectionsManager, built from the
 * given store and coroutine context, stores that connection with its live session and also serves
 * the connection flow, lookups, disconnects and call ids. Later request calls find the session by
 * connection id, so they only work after connect has stored that connection.
 */
package com.selnodor.kmp.walletconnect

import com.selnodor.kmp.walletconnect.core.WCCollectionsManager
import com.selnodor.kmp.walletconnect.core.WCSession
import com.selnodor.kmp.walletconnect.entity.WCConnection
import com.selnodor.kmp.walletconnect.entity.WCMethod
import com.selnodor.kmp.walletconnect.entity.WCMethodType
import com.selnodor.kmp.walletconnect.entity.WCPeerMeta
import com.selnodor.kmp.walletconnect.entity.WCSessionConfig
import com.selnodor.kmp.walletconnect.utils.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonArray
import kotlin.coroutines.CoroutineContext

class WCClient(
  store: WCConnectionPersistStore,
  coroutineContext: CoroutineContext = Dispatchers.Default
) {
    private val manager by lazy {
        WCCollectionsManager(store, coroutineContext)
    }
    /**
     * Reading manager here creates the lazy manager as soon as the client is constructed.
     */
    val connections: Flow<List<WCConnection>> = manager.connections

    fun getConnection(connectionId: String): WCConnection? = manager.getConnection(connectionId)

    suspend fun connect(
        config: WCSessionConfig,
        clientMeta: WCPeerMeta,
        chainId: Long? = null
    ): Result<WCConnection> {
        // The same random id identifies this client to the session, as peerId in the request and
        // as clientId in the stored connection.
        val clientId = UUID.randomUUID()
        val session = WCSession(
            config = config,
            clientId = clientId
        )
        // Every failure below, including the thrown Errors, is returned as a failed Result and
        // closes the session.
        return runCatching {
            val requestId = manager.createCallId()
            // 1-连接socket
            session.connectSocket()

            // 2-发起连接的请求
            val method = WCMethod.Request(
                id = requestId,
                method = WCMethodType.SESSION_REQUEST,
                params = listOf(
                    WCMethod.Request.Params.Request(
                        chainId = chainId,
                        peerId = clientId,
                        peerMeta = clientMeta
                    )
                )
            )
            // 3-等待对方的回复
            val response = session.send(method)
            // A reply that is neither an error nor a RequestResponse makes the cast below throw,
            // so it fails the same way as an error reply.
            if (response is WCMethod.Error) {
                throw Error("code:${response.code} message:${response.error}")
            }
            val result = (response as WCMethod.Response).result as WCMethod.Response.RequestResponse
            if (!result.approved) {
                throw Error("Session request not approved")
            }

            // 当对方回复我们之后:构建一个Connection 并进行完整的建立
            val connection = WCConnection(
                connectionId = UUID.randomUUID(),
                chainId = result.chainId ?: -1,
                sessionConfig = config,
                peerId = result.peerId,
                peerMeta = result.peerMeta,
                clientId = clientId,
                clientMeta = clientMeta,
                accounts = result.accounts ?: emptyList()
            )
            // The connection gets its own random id, separate from clientId, and falls back to
            // chainId -1 and no accounts when the reply omits them; storing it with the session
            // lets request and disconnect find that session by the connection id.
            manager.storeCollection(connection, session)

            connection
        }.onFailure { session.close() }
    }


    suspend fun disconnect(connectionId: String) {
        manager.disconnect(connectionId)
    }

    suspend fun request(
        connectionId: String,
        method: String,
        params: JsonArray
    ): Result<WCMethod> {
        return runCatching {
            // A missing session makes the elvis branch throw, so an unknown connection id yields a
            // failed Result instead of an exception.
            val session = manager.getSession(connectionId)
            session?.send(
                WCMethod.CustomRequest(
                    id = manager.createCallId(),
                    method = method,
                    params = params
                )
            ) ?: throw Error("Can't find any connections with id:$connectionId")
        }
    }

}
