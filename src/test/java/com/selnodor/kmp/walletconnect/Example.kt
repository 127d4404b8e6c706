/*
 * A runnable example of the client: an in-memory persist store, and a main that pairs through the
 * bridge URL given as the first argument, asks the wallet to sign and then disconnects.
 */
package com.selnodor.kmp.walletconnect

import com.selnodor.kmp.walletconnect.entity.WCConnection
import com.selnodor.kmp.walletconnect.entity.WCPeerMeta
import com.selnodor.kmp.walletconnect.entity.WCSessionConfig
import com.selnodor.kmp.walletconnect.utils.WCLogger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonArray

/** The caller's part: a store in memory. */
class InMemoryStore : WCConnectionPersistStore {
    /**
     * Keyed by storeId and lost when the process ends, so each run starts with no connections.
     */
    private val connections = mutableMapOf<String, WCConnection>()
    override suspend fun store(storeId: String, connection: WCConnection) { connections[storeId] = connection }
    override suspend fun load(storeId: String): WCConnection? = connections[storeId]
    override suspend fun all(): List<WCConnection> = connections.values.toList()
    override suspend fun remove(storeId: String) { connections.remove(storeId) }
}

/** Pairs with a wallet through the bridge in args[0], signs a message and disconnects. */
fun main(args: Array<String>) = runBlocking {
    WCLogger.switch(true)
    val client = WCClient(InMemoryStore())
    val config = WCSessionConfig(args[0])
    println("Pair the wallet with: ${config.uri}")
    // Suspends until a wallet that scanned config.uri answers, and getOrThrow ends main on a
    // rejection.
    val connection = client.connect(config, WCPeerMeta(name = "Example dApp")).getOrThrow()
    println("Connected: $connection")
    // personal_sign takes the hex message and then the signing account; first() throws if the
    // wallet approved with no accounts.
    val message = JsonArray(listOf(JsonPrimitive("0x48656c6c6f"), JsonPrimitive(connection.accounts.first())))
    println("personal_sign: ${client.request(connection.connectionId, "personal_sign", message).getOrThrow()}")
    client.disconnect(connection.connectionId)
    println("Connections left: ${client.connections.first()}")
}
