/*
 * Each platform supplies a random UUID as text through its own actual object.
 */
package com.selnodor.kmp.walletconnect.utils

expect object UUID {

    fun randomUUID(): String

}
