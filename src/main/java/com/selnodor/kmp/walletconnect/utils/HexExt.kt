/*
 * Turns a byte array into uppercase hex text, two characters per byte, high nibble first.
 */
package com.selnodor.kmp.walletconnect.utils

private val hexArray = "0123456789ABCDEF".toCharArray()

/**
 * ByteArray 转换为16进制字符串
 */
fun ByteArray.hex(): String {
    val hexChars = CharArray(size * 2)
    for (j in indices) {
        // Masking with 0xFF keeps negative bytes in 0..255; for 0xAB, v is 171, giving indices 10
        // and 11, "AB".
        val v: Int = this[j].toInt() and 0xFF
        hexChars[j * 2] = hexArray[v ushr 4]
        hexChars[j * 2 + 1] = hexArray[v and 0x0F]
    }
    return hexChars.concatToString()
}
