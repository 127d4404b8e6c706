package com.selnodor.kmp.walletconnect.utils

/**
 * Each platform supplies the URL encoding of a query parameter value.
 */
internal expect fun String.toUrlEncode(): String
