/*
 * Keeps every known wallet connection in a state flow and a live WCSession per connection id,
 * backed by a persist store. The init coroutine merges stored connections in the background,
 * storeCollection adds a newly paired one, getSession hands out or rebuilds a session, and
 * disconnect clears all three. The session map is touched only under sessionsLock, and every call
 * id comes from one shared counter.
 */
package com.selnodor.kmp.walletconnect.core

import com.selnodor.kmp.walletconnect.WCConnectionPersistStore
import com.selnodor.kmp.walletconnect.entity.WCConnection
import io.ktor.util.date.getTimeMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.concurrent.atomics.AtomicLong
import kotlin.concurrent.atomics.ExperimentalAtomicApi
import kotlin.concurrent.atomics.incrementAndFetch
import kotlin.coroutines.CoroutineContext

/** Keeps the connections of the store and the live session of each. */
@OptIn(ExperimentalAtomicApi::class)
class WCCollectionsManager(
    private val store: WCConnectionPersistStore,
    coroutineContext: CoroutineContext
) {
    private val collections = MutableStateFlow<Map<String, WCConnection>>(emptyMap())
    private val sessions = mutableMapOf<String, WCSession>()
    private val sessionsLock = Mutex()

    /** Milliseconds × 1000 plus a counter: unique, and below 2^53 for JavaScript wallets. */
    private val lastCallId = AtomicLong(getTimeMillis() * 1000)

    val connections: Flow<List<WCConnection>> = collections.map { it.values.toList() }

    init {
        CoroutineScope(coroutineContext).launch {
            val stored = store.all().orEmpty().associateBy { it.connectionId }
            // Merged as stored + current, so a connection added by storeCollection before the load
            // finished keeps its in-memory value over the stored copy.
            collections.update { stored + it }
        }
    }

    fun getConnection(connectionId: String): WCConnection? = collections.value[connectionId]

    fun createCallId(): Long = lastCallId.incrementAndFetch()

    suspend fun storeCollection(connection: WCConnection, session: WCSession) {
        store.store(connection.connectionId, connection)
        sessionsLock.withLock { sessions[connection.connectionId] = session }
        // The flow is updated last, so a collector that sees the new connection already finds its
        // session in the map.
        collections.update { it + (connection.connectionId to connection) }
    }

    /** A connection stored by an earlier client gets its session rebuilt and connected. */
    suspend fun getSession(connectionId: String): WCSession? = sessionsLock.withLock {
        // Holding the lock across connectSocket stops two concurrent callers from opening two
        // sockets for one id; an id known to neither memory nor the store yields null.
        sessions[connectionId] ?: (getConnection(connectionId) ?: store.load(connectionId))?.let {
            WCSession(it.sessionConfig, it.clientId, it.peerId).apply {
                connectSocket()
                sessions[connectionId] = this
            }
        }
    }

    suspend fun disconnect(connectionId: String) {
        // When no session is live, this opens a fresh socket only to send the end notice.
        getSession(connectionId)?.disconnect(createCallId())
        sessionsLock.withLock { sessions.remove(connectionId) }
        store.remove(connectionId)
        collections.update { it - connectionId }
    }
}
