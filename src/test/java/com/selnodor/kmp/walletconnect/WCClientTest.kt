/*
 * Runs the client end to end against Node scripts: one bridge process shared by all tests, and a
 * wallet process per test that pairs through config.uri and answers requests. Every test gets a
 * fresh store and client, and a second client over the same store checks that a stored connection
 * still works. The other tests cover pairing-URI parsing, the HMAC check of the cipher and the
 * logger switch.
 */
package com.selnodor.kmp.walletconnect

import com.selnodor.kmp.walletconnect.entity.WCEncryptedPayload
import com.selnodor.kmp.walletconnect.entity.WCMethod
import com.selnodor.kmp.walletconnect.entity.WCPeerMeta
import com.selnodor.kmp.walletconnect.entity.WCSessionConfig
import com.selnodor.kmp.walletconnect.utils.WCCipher
import com.selnodor.kmp.walletconnect.utils.WCLogger
import com.selnodor.kmp.walletconnect.utils.hex
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * Each test is cut off after 60 seconds so that a silent wallet or bridge cannot hang the run.
 */
@Timeout(60)
class WCClientTest {
    companion object {
        private val port = System.getenv("BRIDGE_PORT") ?: "5001"
        fun stub(vararg args: String): Process = ProcessBuilder("node", *args).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(File("target/stubs.log"))).start()

        @JvmStatic @BeforeAll
        fun startBridge() {
            stub("stubs/bridge.js", port)
            // Polls every 100 ms until a TCP connect succeeds, so tests start only once the bridge
            // listens.
            while (runCatching { Socket("127.0.0.1", port.toInt()).close() }.isFailure) Thread.sleep(100)
        }

        /**
         * Destroys every child process, including wallet processes that a test never waited for.
         */
        @JvmStatic @AfterAll
        fun stopStubs() = ProcessHandle.current().children().forEach { it.destroy() }
    }

    private val config = WCSessionConfig("http://127.0.0.1:$port")
    private val meta = WCPeerMeta(name = "Test dApp")
    private val store = InMemoryStore()
    /**
     * JUnit builds a new instance per test method by default, so store and client start empty in
     * each test.
     */
    private val client = WCClient(store)

    @Test
    fun `connect, request, reopen over the same store and disconnect`() = runBlocking {
        val wallet = stub("stubs/wallet.js", config.uri)
        val connection = client.connect(config, meta).getOrThrow()
        assertEquals(listOf("Stub Wallet", 1L, 1), listOf(connection.peerMeta?.name, connection.chainId, connection.accounts.size))
        assertEquals(listOf(connection), store.all())
        // Waits for a non-empty list because the flow may first emit the state from before the
        // connect.
        assertEquals(listOf(connection), client.connections.first { it.isNotEmpty() })
        assertEquals(connection, client.getConnection(connection.connectionId))

        val params = JsonArray(listOf(JsonPrimitive("0x48656c6c6f"), JsonPrimitive(connection.accounts[0])))
        // The wallet process answers with "0x" plus the lowercase hex of the params' JSON text, so
        // the expected value is computed the same way.
        val signature = JsonPrimitive("0x" + params.toString().encodeToByteArray().hex().lowercase())
        val signed = client.request(connection.connectionId, "personal_sign", params).getOrThrow()
        assertEquals(signature, (signed as WCMethod.Response).result)
        // An unknown method comes back as a successful result holding WCMethod.Error, not as a
        // failure.
        val refused = client.request(connection.connectionId, "eth_unknown", JsonArray(emptyList())).getOrThrow()
        assertEquals(WCMethod.Error(-32601, "Method not found"), refused)

        // The new client reads the same store, so it sees the connection and signs through it
        // without pairing again.
        val reopened = WCClient(store)
        assertEquals(listOf(connection), reopened.connections.first { it.isNotEmpty() })
        val resigned = reopened.request(connection.connectionId, "personal_sign", params).getOrThrow()
        assertEquals(signature, (resigned as WCMethod.Response).result)

        reopened.disconnect(connection.connectionId)
        // The wallet process exits on the session end, so waitFor returns true only if it exits
        // within 10 seconds.
        assertTrue(wallet.waitFor(10, TimeUnit.SECONDS), "the wallet sees the session end")
        assertTrue(store.all().isEmpty() && reopened.connections.first().isEmpty())
    }

    @Test
    fun `a rejected session and an unknown connection fail and store nothing`() = runBlocking {
        stub("stubs/wallet.js", config.uri, "reject")
        assertTrue(client.connect(config, meta).isFailure)
        // An id that is not in memory or in the store fails.
        assertTrue(client.request("unknown", "personal_sign", JsonArray(emptyList())).isFailure)
        assertTrue(store.all().isEmpty() && client.connections.first().isEmpty())
    }

    @Test
    fun `pairing uri round trip and malformed uris`() {
        assertEquals(config, WCSessionConfig.fromUri(config.uri))
        assertNull(WCSessionConfig.fromUri("https://example.com"))
        // Missing key gives null; the next line checks a non-numeric version.
        assertNull(WCSessionConfig.fromUri("wc:topic@1?bridge=${config.bridge}"))
        assertNull(WCSessionConfig.fromUri("wc:topic@one?bridge=${config.bridge}&key=${config.key}"))
    }

    @Test
    fun `cipher round trip and a changed hmac`() {
        val payload = WCCipher.encrypt("""{"id":1}""", config.key)
        fun decrypt(it: WCEncryptedPayload) = WCCipher.decrypt(Json.encodeToString(WCEncryptedPayload.serializer(), it), config.key)
        assertEquals("""{"id":1}""", decrypt(payload))
        // Reversing the hmac hex makes the check fail, and decrypt throws Error.
        assertThrows<Error> { decrypt(payload.copy(hmac = payload.hmac.reversed())) }
    }

    @Test
    fun `logger prints only when switched on`() {
        val console = System.out
        val out = ByteArrayOutputStream().also { System.setOut(PrintStream(it)) }
        WCLogger.log("hidden")
        WCLogger.switch(true)
        WCLogger.log("shown")
        WCLogger.switch(false)
        // Restored before the assertion, so a failure still reaches the real console; the logger
        // is left off for later tests.
        System.setOut(console)
        assertEquals("KMP-WalletConnect===>shown\n", out.toString())
    }
}
