/*
 * On the JVM, HTTP and WebSocket traffic runs on an OkHttp engine with default settings.
 */
package com.selnodor.kmp.walletconnect.websocket

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp

actual fun provideHttpClientEngine(): HttpClientEngine {
    return OkHttp.create()
}
