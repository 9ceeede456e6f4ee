/*
 * Deploys a package file to a TV over a raw TCP link by speaking a small packet protocol. deploy
 * opens the socket, connect does the handshake, pushFile copies the file through a sync stream,
 * and execService runs the install and launch commands and gathers their output. All traffic
 * passes through Wire, which frames each packet as a 24-byte little-endian header plus a payload
 * of at most MAX_DATA bytes. Each write waits for the peer's OKAY, and each received WRTE is
 * answered with OKAY. The steps share one socket and must run in order: connect, then pushFile,
 * then the commands.
 */
package com.zensaria.tvdeploy

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Native ADB-over-TCP client aimed at Samsung Tizen TVs (sdb on port 26101).
 *
 * This re-implements the tiny subset of the ADB wire protocol a Tizen TV accepts:
 *  - connect (key auth is not supported)
 *  - copy the .wgt to the TV's temp dir via the sync: protocol
 *  - run Samsung's `vd_appinstall` + launch via the shell: protocol
 */
object SamsungSdbClient {
    private const val SDB_PORT = 26101
    private const val REMOTE_TEMP_DIR = "/home/owner/share/tmp/sdk_tools/tmp"
    /**
     * Caps the payload of each outgoing WRTE and of each packet receive accepts, and is advertised
     * to the peer in the CNXN packet.
     */
    private const val MAX_DATA = 4096

    // protocol command magic numbers
    private fun cmd(s: String): Int {
        // Packs four ASCII bytes little-endian with the first character lowest: "CNXN" is
        // 0x43,0x4E,0x58,0x4E and gives 0x4E584E43, so writing the int little-endian puts the
        // letters on the wire in reading order. A string shorter than four bytes throws.
        val b = s.toByteArray(Charsets.US_ASCII)
        return (b[0].toInt() and 0xff) or ((b[1].toInt() and 0xff) shl 8) or
            ((b[2].toInt() and 0xff) shl 16) or ((b[3].toInt() and 0xff) shl 24)
    }

    private val A_CNXN = cmd("CNXN")
    private val A_AUTH = cmd("AUTH")
    private val A_OPEN = cmd("OPEN")
    private val A_OKAY = cmd("OKAY")
    private val A_CLSE = cmd("CLSE")
    private val A_WRTE = cmd("WRTE")

    suspend fun deploy(
        ip: String,
        wgtFile: File,
        appId: String,
        t: Strings,
        log: (String) -> Unit,
    ) = withContext(Dispatchers.IO) {
        log(t.progressConnecting("$ip:$SDB_PORT"))
        val socket = Socket()
        try {
            // The connect timeout is 8000 ms, and any failure here is rethrown as DeployException.
            socket.connect(InetSocketAddress(ip, SDB_PORT), 8000)
        } catch (e: Exception) {
            throw DeployException(t.errSamsungConnect(ip), e)
        }
        // Applies to every later blocking read, so a peer that stays silent for 90 seconds makes
        // receive throw.
        socket.soTimeout = 90_000
        val wire = Wire(socket)
        try {
            connect(wire, t)
            log(t.progressConnected)

            log(t.progressSending)
            val remoteFile = "$REMOTE_TEMP_DIR/${wgtFile.name}"
            pushFile(wire, wgtFile, remoteFile)

            log(t.progressInstalling)
            // Packet tracing starts here, so the install and launch exchanges are logged but the
            // handshake and push are not.
            wire.debug = log
            val installOut = execService(wire, "shell:0 vd_appinstall $appId $remoteFile")
            val installText = installOut.toString(Charsets.UTF_8)
            // Success is judged only by this phrase appearing anywhere in the output, in any case.
            // Otherwise the trimmed output, or a fixed message if it is blank, becomes the error.
            if (!Regex("install completed", RegexOption.IGNORE_CASE).containsMatchIn(installText)) {
                throw DeployException(t.errSamsungInstall(installText.trim().ifBlank { "install rejected" }))
            }
            log(t.progressInstalled)

            // Blocks the IO thread for 1.5 seconds between install and launch.
            Thread.sleep(1500)
            log(t.progressLaunching)
            val launchOut = execService(wire, "appcmd:runapp:$appId")
            val launchText = launchOut.toString(Charsets.UTF_8)
            if (!Regex("appcmd_exitcode:0").containsMatchIn(launchText)) {
                // Launch not confirmed; only logged, the deploy does not fail.
                log(t.progressLaunchUnconfirmed)
            }
        } finally {
            // Runs whether a step succeeded or threw, so the socket is released after any failure.
            socket.close()
        }
    }

    // ---- transport ----

    internal class Packet(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    internal class Wire(val socket: Socket) {
        val input: InputStream = socket.getInputStream()
        val output: OutputStream = socket.getOutputStream()
        var debug: ((String) -> Unit)? = null

        fun send(command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
            debug?.invoke("→ ${cmdName(command)} arg0=$arg0 arg1=$arg1 len=${data.size}")
            var checksum = 0
            // Sums the bytes as unsigned values, so data 0xFF,0x01 gives 256 rather than 0.
            for (b in data) checksum += b.toInt() and 0xff
            val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).apply {
                putInt(command)
                putInt(arg0)
                putInt(arg1)
                putInt(data.size)
                putInt(checksum)
                // The last header word is the bitwise complement of the command, which makes the
                // header 6 ints, or 24 bytes.
                putInt(command.inv())
            }.array()
            output.write(header)
            if (data.isNotEmpty()) output.write(data)
            output.flush()
        }

        fun receive(): Packet {
            val header = readExactly(24)
            val bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val command = bb.int
            val arg0 = bb.int
            val arg1 = bb.int
            val length = bb.int
            // The checksum and magic are read only to move the buffer on to the end of the header.
            bb.int // checksum
            bb.int // magic
            // Rejects oversized lengths before allocating the payload buffer.
            if (length > MAX_DATA) throw IOException("packet too large: $length")
            val data = if (length > 0) readExactly(length) else ByteArray(0)
            debug?.invoke("← ${cmdName(command)} arg0=$arg0 arg1=$arg1 len=$length")
            return Packet(command, arg0, arg1, data)
        }

        private fun readExactly(n: Int): ByteArray {
            val out = ByteArray(n)
            var read = 0
            while (read < n) {
                // A read may return fewer bytes than asked, so it loops until n bytes arrive. An
                // end of stream (-1) raises IOException.
                val r = input.read(out, read, n - read)
                if (r < 0) throw IOException("connection closed")
                read += r
            }
            return out
        }
    }

    private fun cmdName(command: Int): String {
        val b = byteArrayOf(
            (command and 0xff).toByte(),
            ((command shr 8) and 0xff).toByte(),
            ((command shr 16) and 0xff).toByte(),
            ((command shr 24) and 0xff).toByte(),
        )
        // Inverse of cmd: 0x4E584E43 becomes "CNXN". Unknown commands come out as whatever four
        // characters their bytes form.
        return String(b, Charsets.US_ASCII)
    }

    // ---- ADB protocol ----

    internal fun connect(wire: Wire, t: Strings) {
        val banner = "host::\u0000".toByteArray(Charsets.US_ASCII)
        wire.send(A_CNXN, 0x01000000, MAX_DATA, banner) // version, maxdata
        val first = wire.receive()
        // Any reply other than CNXN or AUTH ends the deploy with the connect error.
        if (first.command == A_CNXN) return
        if (first.command == A_AUTH) {
            // TV requires key auth, which this client does not implement.
            throw DeployException(
                t.errGeneric("") + "\n" +
                    "La TV demande une authentification par clé (non prise en charge par cet outil). Réessaie avec l'outil PC, ou vérifie le Mode développeur sur la TV."
            )
        }
        throw DeployException(t.errSamsungConnect(""))
    }

    private var nextLocalId = 1

    /**
     * The pre-increment makes the first id 2. The counter lives in the object, so it is shared
     * across deploys and is never reset.
     */
    private fun allocLocalId(): Int = ++nextLocalId

    private class Stream(val wire: Wire, val localId: Int, val remoteId: Int)

    private fun openStream(wire: Wire, service: String): Stream {
        val local = allocLocalId()
        /**
         * arg1 is 0 because the peer's id for this stream is not known until it answers.
         */
        wire.send(A_OPEN, local, 0, (service + "\u0000").toByteArray(Charsets.UTF_8))
        var p = wire.receive()
        while (true) {
            // An OKAY addressed to our local id carries the peer's id in arg0, which is used for
            // every later packet of this stream. Packets for other ids are dropped.
            if (p.command == A_OKAY && p.arg1 == local) {
                return Stream(wire, local, p.arg0)
            }
            if (p.command == A_CLSE && p.arg1 == local) {
                throw IOException("stream refused: $service")
            }
            p = wire.receive()
        }
    }

    private fun writeChunked(stream: Stream, data: ByteArray) {
        var offset = 0
        while (offset < data.size) {
            val end = minOf(offset + MAX_DATA, data.size)
            // Each piece is at most MAX_DATA bytes and must be acknowledged before the next is
            // sent. For example, 10000 bytes go as 4096, 4096 and 1808.
            stream.wire.send(A_WRTE, stream.localId, stream.remoteId, data.copyOfRange(offset, end))
            waitOkay(stream)
            offset = end
        }
    }

    private fun waitOkay(stream: Stream) {
        while (true) {
            val p = stream.wire.receive()
            // Packets for other streams are skipped.
            if (p.command == A_OKAY && p.arg0 == stream.remoteId && p.arg1 == stream.localId) return
            if (p.command == A_CLSE && p.arg1 == stream.localId) throw IOException("stream closed unexpectedly")
        }
    }

    private fun closeStream(stream: Stream) {
        try {
            // Send errors are swallowed, so this cleanup in finally blocks cannot replace the
            // exception that is already propagating.
            stream.wire.send(A_CLSE, stream.localId, stream.remoteId)
        } catch (_: Exception) {
        }
    }

    // sync: file push
    internal fun pushFile(wire: Wire, file: File, remotePath: String) {
        val stream = openStream(wire, "sync:")
        try {
            // SEND request
            val header = "$remotePath,33261".toByteArray(Charsets.UTF_8) // 0100755
            // A sync frame is a 4-byte id, a little-endian length, then the payload, which here is
            // the remote path and mode.
            val req = syncFrame("SEND", header)
            writeChunked(stream, req)

            val data = file.readBytes()
            var offset = 0
            while (offset < data.size) {
                // Each 64 KiB DATA frame is 65544 bytes with its header and goes out as 17 WRTE
                // packets: 16 of 4096 bytes and one of 8. An empty file sends no DATA frame, only
                // SEND and DONE.
                val end = minOf(offset + 65536, data.size)
                val chunk = data.copyOfRange(offset, end)
                writeChunked(stream, syncFrame("DATA", chunk))
                offset = end
            }

            // DONE carries the modification time in seconds where other frames carry a length.
            val mtime = (System.currentTimeMillis() / 1000).toInt()
            val done = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("DONE".toByteArray(Charsets.US_ASCII))
                putInt(mtime)
            }.array()
            writeChunked(stream, done)

            // Any non-null reply means the peer reported a failure.
            val reply = readSyncReply(stream)
            if (reply != null) throw IOException("push failed: $reply")
        } finally {
            closeStream(stream)
        }
    }

    private fun syncFrame(id: String, payload: ByteArray): ByteArray {
        return ByteBuffer.allocate(8 + payload.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put(id.toByteArray(Charsets.US_ASCII))
            putInt(payload.size)
            put(payload)
        }.array()
    }

    private fun readSyncReply(stream: Stream): String? {
        // An OKAY header means success and returns null. Otherwise the message of len bytes is
        // returned, or just the id when len is 0. The packet that held the header may already hold
        // part or all of the message.
        val raw = readStreamData(stream, 8)
        val id = String(raw.copyOfRange(0, 4), Charsets.US_ASCII)
        val len = ByteBuffer.wrap(raw, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
        return if (id == "OKAY") {
            null
        } else if (len > 0) {
            // The header packet may already have carried part of the message, so only the
            // remainder is requested. For example, len 20 with 12 extra bytes asks for 8 more. If
            // nothing remains, readStreamData returns at once, and copyOf trims any surplus.
            val msg = raw.copyOfRange(8, raw.size) + readStreamData(stream, len - (raw.size - 8))
            msg.copyOf(len).toString(Charsets.UTF_8)
        } else {
            id
        }
    }

    private fun readStreamData(stream: Stream, n: Int): ByteArray {
        val buffer = ByteArrayOutputStream()
        while (buffer.size() < n) {
            val p = stream.wire.receive()
            // Whole packets are appended, so the result can exceed n. Each WRTE is acknowledged so
            // the peer can send the next one.
            if (p.command == A_WRTE && p.arg0 == stream.remoteId) {
                buffer.write(p.data)
                stream.wire.send(A_OKAY, stream.localId, stream.remoteId)
            } else if (p.command == A_CLSE && p.arg1 == stream.localId) {
                throw IOException("stream closed while reading")
            }
        }
        return buffer.toByteArray()
    }

    // shell:/appcmd: text commands — collect all WRTE data until CLSE
    internal fun execService(wire: Wire, service: String): ByteArray {
        val stream = openStream(wire, service)
        val out = ByteArrayOutputStream()
        try {
            while (true) {
                val p = stream.wire.receive()
                // The loop ends only on a CLSE for this stream. A peer that never closes leaves it
                // waiting until the read timeout throws.
                if (p.command == A_WRTE && p.arg0 == stream.remoteId) {
                    out.write(p.data)
                    stream.wire.send(A_OKAY, stream.localId, stream.remoteId)
                } else if (p.command == A_CLSE && p.arg1 == stream.localId) {
                    break
                }
            }
        } finally {
            // Answers the peer's CLSE with our own, and also closes the stream if reading failed.
            closeStream(stream)
        }
        return out.toByteArray()
    }
}
