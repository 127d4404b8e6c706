/*
 * Keeps one lazily created logger whose messages print to standard output only after switch(true).
 */
package com.selnodor.kmp.walletconnect.utils

class WCLogger private constructor() {
    private var turnOn: Boolean = false

    companion object {
        private val logger: WCLogger by lazy { WCLogger() }

        internal fun log(msg: String) {
            logger.log(msg)
        }

        /**
         * on/off log
         */
        fun switch(on: Boolean) {
            logger.turnOn = on
        }
    }

    internal fun log(msg: String) {
        // Logging starts off, so messages are dropped until switched on.
        if (!turnOn) return
        println("KMP-WalletConnect===>$msg")
    }
}
