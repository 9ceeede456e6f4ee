// Stand-in for a Samsung Tizen TV in developer mode, for running the app on this machine: it
// answers on 127.0.0.1:26101 with the part of the sdb (ADB) framing that SamsungSdbClient speaks,
// stores pushed files in a folder of its own and runs vd_appinstall and appcmd:runapp on them.
package com.zensaria.tvdeploy.stubs

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import kotlin.concurrent.thread

/** [askAuth] plays a TV that wants key auth: it answers CNXN with AUTH. */
class SamsungTv(private val askAuth: Boolean = false) : AutoCloseable {
    /** The TV's file system: a pushed path /a/b lands at root/a/b. */
    val root: File = Files.createTempDirectory("samsung-tv").toFile()
    val installed: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val server = ServerSocket(26101, 50, InetAddress.getLoopbackAddress())

    private val acceptor = thread(isDaemon = true) {
        while (!server.isClosed) {
            val socket = try { server.accept() } catch (_: IOException) { break }
            thread(isDaemon = true) { socket.use { serve(it) } }
        }
    }

    /** Waits for the accepting thread too, as the port is only free once its accept has ended. */
    override fun close() {
        server.close()
        acceptor.join()
    }

    private class Packet(val command: String, val arg0: Int, val arg1: Int, val data: ByteArray)

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        var maxData = 4096
        var nextId = 100
        // Open sync: streams, by the client's id, with the bytes not yet parsed into frames.
        val syncs = HashMap<Int, Sync>()
        try {
            while (true) {
                val p = receive(input)
                when (p.command) {
                    "CNXN" -> if (askAuth) {
                        send(output, "AUTH", 1, 0, ByteArray(20) { it.toByte() })
                    } else {
                        maxData = p.arg1
                        send(output, "CNXN", 0x01000000, maxData, "device::\u0000".toByteArray())
                    }
                    "OPEN" -> {
                        val service = String(p.data, Charsets.UTF_8).trimEnd('\u0000')
                        val id = ++nextId
                        send(output, "OKAY", id, p.arg0)
                        if (service == "sync:") {
                            syncs[p.arg0] = Sync(id)
                        } else {
                            val text = run(service).toByteArray()
                            for (start in text.indices step maxData) {
                                val end = minOf(start + maxData, text.size)
                                send(output, "WRTE", id, p.arg0, text.copyOfRange(start, end))
                            }
                            send(output, "CLSE", id, p.arg0)
                        }
                    }
                    "WRTE" -> {
                        val sync = syncs[p.arg0] ?: continue
                        send(output, "OKAY", sync.id, p.arg0)
                        sync.feed(p.data)?.let { send(output, "WRTE", sync.id, p.arg0, it) }
                    }
                    "CLSE" -> syncs.remove(p.arg0)
                }
            }
        } catch (_: IOException) {
            // The client hung up.
        }
    }

    /** The sync: protocol's SEND / DATA / DONE frames, which may span WRTE packets. */
    private inner class Sync(val id: Int) {
        private val pending = ByteArrayOutputStream()
        private var file: File? = null
        private var content = ByteArrayOutputStream()

        /** Returns the 8-byte (or longer) sync reply once DONE has arrived. */
        fun feed(data: ByteArray): ByteArray? {
            pending.write(data)
            while (true) {
                val bytes = pending.toByteArray()
                if (bytes.size < 8) return null
                val frame = String(bytes, 0, 4, Charsets.US_ASCII)
                val length = ByteBuffer.wrap(bytes, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
                val size = if (frame == "DONE") 8 else 8 + length
                if (bytes.size < size) return null
                pending.reset()
                pending.write(bytes, size, bytes.size - size)
                val payload = bytes.copyOfRange(8, size)
                when (frame) {
                    "SEND" -> file = File(root, String(payload, Charsets.UTF_8).substringBeforeLast(','))
                    "DATA" -> content.write(payload)
                    "DONE" -> return try {
                        val target = file ?: throw IOException("DONE before SEND")
                        target.parentFile.mkdirs()
                        target.writeBytes(content.toByteArray())
                        println("samsung-tv: received ${target.path} (${content.size()} bytes)")
                        reply("OKAY", "")
                    } catch (e: IOException) {
                        reply("FAIL", e.message ?: e.toString())
                    } finally {
                        content = ByteArrayOutputStream()
                    }
                    else -> return reply("FAIL", "unknown sync frame $frame")
                }
            }
        }

        private fun reply(id: String, message: String): ByteArray {
            val text = message.toByteArray()
            return ByteBuffer.allocate(8 + text.size).order(ByteOrder.LITTLE_ENDIAN)
                .put(id.toByteArray(Charsets.US_ASCII)).putInt(text.size).put(text).array()
        }
    }

    /** Runs a shell: or appcmd: service and returns what it prints. */
    private fun run(service: String): String {
        val words = service.split(' ')
        val out = when {
            words.size == 4 && words[0] == "shell:0" && words[1] == "vd_appinstall" -> {
                val (appId, path) = words[2] to words[3]
                val wgt = File(root, path)
                val zip = wgt.isFile && try { ZipFile(wgt).use { true } } catch (_: IOException) { false }
                if (zip) {
                    installed += appId
                    "app_id[$appId] install completed\n"
                } else {
                    "app_id[$appId] install failed: $path is not a wgt package\n"
                }
            }
            service.startsWith("appcmd:runapp:") ->
                "appcmd_exitcode:${if (service.removePrefix("appcmd:runapp:") in installed) 0 else 1}\n"
            else -> "${words[0].substringAfter(':')}: command not found\n"
        }
        println("samsung-tv: ran $service -> ${out.trimEnd()}")
        return out
    }

    private fun receive(input: DataInputStream): Packet {
        val header = ByteArray(24).also { input.readFully(it) }
        val bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val command = String(header, 0, 4, Charsets.US_ASCII).also { bb.int }
        val arg0 = bb.int
        val arg1 = bb.int
        val data = ByteArray(bb.int).also { input.readFully(it) }
        return Packet(command, arg0, arg1, data)
    }

    private fun send(output: OutputStream, command: String, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        val magic = ByteBuffer.wrap(command.toByteArray(Charsets.US_ASCII)).order(ByteOrder.LITTLE_ENDIAN).int
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(magic).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xff }).putInt(magic.inv()).array()
        output.write(header + data)
        output.flush()
    }
}

/** Starts the stand-in and keeps it running until the process is stopped. */
fun main() {
    val tv = SamsungTv()
    println("Samsung TV stand-in on 127.0.0.1:26101, files in ${tv.root}")
    Thread.currentThread().join()
}
