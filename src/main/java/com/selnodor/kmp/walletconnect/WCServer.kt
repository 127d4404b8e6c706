/*
 * Declares WCServer as a class with no members or behavior.
 */
package com.selnodor.kmp.walletconnect

class WCServer {
}
