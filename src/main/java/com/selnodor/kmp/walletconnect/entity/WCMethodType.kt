package com.selnodor.kmp.walletconnect.entity

/**
 * method is the name on the wire.
 */
enum class WCMethodType(val method: String) {
    SESSION_REQUEST("wc_sessionRequest"),
    SESSION_UPDATE("wc_sessionUpdate")
}
