// Stand-in for an LG webOS TV in developer mode, for running the app on this machine: its key
// server on 127.0.0.1:9991 serves the private key made at start, and its SSH server on
// 127.0.0.1:9922 (Apache MINA SSHD) lets "prisoner" in with that key, gives SFTP into a folder of
// its own that stands for the TV's file system, and runs the luna-send-pub and rm commands.
package com.zensaria.tvdeploy.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.command.AbstractCommandSupport
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.json.JSONObject

/** [keyServer] false plays a TV whose Key Server toggle is off: /webos_rsa answers 404. */
class LgTv(keyServer: Boolean = true) : AutoCloseable {
    /** The TV's file system: the remote path /a/b is root/a/b. */
    val root: File = Files.createTempDirectory("lg-tv").toFile().also { File(it, "media/developer").mkdirs() }
    val installed: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 9991), 0).apply {
        createContext("/webos_rsa") { exchange ->
            val body = if (keyServer) {
                val base64 = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(keyPair.private.encoded)
                "-----BEGIN PRIVATE KEY-----\n$base64\n-----END PRIVATE KEY-----\n"
            } else {
                "Key Server is off\n"
            }.toByteArray()
            println("lg-tv: GET /webos_rsa")
            exchange.sendResponseHeaders(if (keyServer) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    private val ssh = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        port = 9922
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        setPublickeyAuthenticator { user, key, _ -> user == "prisoner" && KeyUtils.compareKeys(key, keyPair.public) }
        fileSystemFactory = VirtualFileSystemFactory(root.toPath())
        subsystemFactories = listOf(SftpSubsystemFactory())
        commandFactory = CommandFactory { _, command -> Shell(command) }
        start()
    }

    override fun close() {
        ssh.stop(true)
        http.stop(0)
    }

    private inner class Shell(command: String) : AbstractCommandSupport(command, null) {
        override fun run() {
            val (code, out) = try {
                exec(shellWords(command))
            } catch (e: Exception) {
                2 to "sh: ${e.message}\n"
            }
            println("lg-tv: ran $command -> ${out.trimEnd()}")
            outputStream.write(out.toByteArray())
            outputStream.flush()
            onExit(code)
        }
    }

    /** Runs one command and returns its exit code and output. */
    private fun exec(words: List<String>): Pair<Int, String> = when {
        words.size > 2 && words[0] == "/bin/rm" && words[1] == "-f" -> {
            words.drop(2).forEach { File(root, it).delete() }
            0 to ""
        }
        words.size > 2 && words[0] == "/usr/bin/luna-send-pub" -> {
            val param = JSONObject(words.last())
            val uri = words[words.size - 2]
            when {
                uri.endsWith("/dev/install") -> 0 to install(param.getString("id"), param.getString("ipkUrl"))
                uri.endsWith("/launch") -> 0 to JSONObject().put("returnValue", param.getString("id") in installed).toString() + "\n"
                else -> 1 to JSONObject().put("returnValue", false).put("errorText", "Unknown method $uri").toString() + "\n"
            }
        }
        else -> 127 to "sh: ${words.firstOrNull()}: not found\n"
    }

    private fun install(id: String, ipkUrl: String): String {
        val ipk = File(root, ipkUrl)
        println("lg-tv: install $ipkUrl (${if (ipk.isFile) "${ipk.length()} bytes" else "missing"})")
        val ar = ipk.isFile && ipk.inputStream().use { String(it.readNBytes(8), Charsets.ISO_8859_1) } == "!<arch>\n"
        if (ar) installed += id
        val states = if (ar) listOf("installing", "installed") else listOf("FAILED")
        return states.joinToString("") { state ->
            val details = JSONObject().put("id", id).put("state", state)
            if (!ar) details.put("reason", if (ipk.isFile) "$ipkUrl is not an ipk package" else "$ipkUrl not found")
            JSONObject().put("returnValue", true).put("details", details).toString() + "\n"
        }
    }
}

/** Splits a shell command line into words, undoing single quotes and backslashes. */
private fun shellWords(line: String): List<String> {
    val words = mutableListOf<String>()
    val word = StringBuilder()
    var inWord = false
    var i = 0
    while (i < line.length) {
        val c = line[i++]
        when {
            c == '\'' -> {
                val end = line.indexOf('\'', i)
                require(end >= 0) { "unterminated quote" }
                word.append(line, i, end)
                i = end + 1
                inWord = true
            }
            c == '\\' && i < line.length -> { word.append(line[i++]); inWord = true }
            c.isWhitespace() -> { if (inWord) words += word.toString(); word.clear(); inWord = false }
            else -> { word.append(c); inWord = true }
        }
    }
    if (inWord) words += word.toString()
    return words
}

/** Starts the stand-in and keeps it running until the process is stopped. */
fun main() {
    val tv = LgTv()
    println("LG TV stand-in on 127.0.0.1:9991 (key server) and 127.0.0.1:9922 (SSH), files in ${tv.root}")
    Thread.currentThread().join()
}
