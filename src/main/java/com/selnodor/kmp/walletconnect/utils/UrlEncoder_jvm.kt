/*
 * On the JVM, URL-encodes a string as UTF-8 form data, so spaces become plus signs.
 */
package com.selnodor.kmp.walletconnect.utils

import java.net.URLEncoder

internal actual fun String.toUrlEncode(): String {
    return URLEncoder.encode(this, "UTF-8")
}
