/*
 * Builds a Ktor HttpClient on the platform engine with WebSockets and 30-second connect, request
 * and socket timeouts.
 */
package com.selnodor.kmp.walletconnect.websocket

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.WebSockets
import kotlin.time.Duration.Companion.seconds

expect fun provideHttpClientEngine(): HttpClientEngine

fun httpClient(config: HttpClientConfig<*>.() -> Unit = {}) = HttpClient(provideHttpClientEngine()) {
    install(WebSockets)
    install(HttpTimeout) {
        connectTimeoutMillis = 30.seconds.inWholeMilliseconds
        requestTimeoutMillis = 30.seconds.inWholeMilliseconds
        socketTimeoutMillis = 30.seconds.inWholeMilliseconds
    }
    // The caller's block runs after these defaults, so it can add further plugins or settings.
    config()
}
