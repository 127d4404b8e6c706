/*
 * Declares suspending storage for WCConnection values keyed by a store id, which WCClient hands to
 * its manager.
 */
package com.selnodor.kmp.walletconnect

import com.selnodor.kmp.walletconnect.entity.WCConnection

interface WCConnectionPersistStore {
    suspend fun store(storeId: String, connection: WCConnection)
    suspend fun load(storeId: String):WCConnection?
    suspend fun all(): List<WCConnection>?
    suspend fun remove(storeId: String)
}
