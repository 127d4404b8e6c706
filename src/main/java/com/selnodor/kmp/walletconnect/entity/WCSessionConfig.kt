/*
 * Holds a session's bridge, topic, key and version, and converts them to and from a wc: URI.
 * Defaults give a random topic and a hex key; uri builds the string and fromUri parses one back.
 */
package com.selnodor.kmp.walletconnect.entity

import com.selnodor.kmp.walletconnect.utils.UUID
import com.selnodor.kmp.walletconnect.utils.hex
import com.selnodor.kmp.walletconnect.utils.toUrlEncode
import io.ktor.http.Url
import io.ktor.util.generateNonce
import kotlinx.serialization.Serializable

@Serializable
data class WCSessionConfig(
    val bridge: String,
    val topic: String = UUID.randomUUID(),
    val key: String = generateNonce(32).hex(),
    val protocol: String = "wc",
    val version: Int = 1,
) {
    /**
     * The bridge is encoded so that its own ? or & cannot split this query.
     */
    val uri = "wc:" + topic + "@" + version + "?bridge=" + bridge.toUrlEncode() + "&key=" + key

    companion object {

        fun fromUri(uri: String): WCSessionConfig? {
            if (!uri.startsWith("wc:")) {
                return null
            }
            // With //, Url reads the topic as the user and the version as the host:
            // wc:abc@1?bridge=x&key=k gives topic abc and version 1.
            val newUri = uri.replace("wc:", "wc://")
            return Url(newUri).run {
                val bridge = parameters["bridge"]
                val key = parameters["key"]
                val topic = user
                val version = host.toIntOrNull()
                // A missing part or a non-numeric version gives null.
                if (bridge == null || key == null || topic == null || version == null) {
                    null
                } else WCSessionConfig(bridge, topic, key, "wc", version)
            }
        }
    }
}
