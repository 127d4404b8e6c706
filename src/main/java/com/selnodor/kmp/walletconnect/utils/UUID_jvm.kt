/*
 * On the JVM, random UUIDs come from java.util.UUID in its standard hyphenated text.
 */
package com.selnodor.kmp.walletconnect.utils

actual object UUID {

    actual fun randomUUID(): String {
        return java.util.UUID.randomUUID().toString()
    }

}
