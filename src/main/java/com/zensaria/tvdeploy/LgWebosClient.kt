/*
 * Deploys an IPK package to a TV in five steps: download an SSH private key over HTTP from the TV,
 * open an SSH session with that key, upload the file over SFTP into a staging directory, run the
 * install command while reading its output, then delete the staged file and start the app. Any
 * failure that stops the deploy becomes a DeployException whose message comes from Strings, while
 * cleanup and launch are best effort and only logged. Everything runs on Dispatchers.IO because
 * each step blocks. One SSH session is shared by the upload, install and exec helpers, and the
 * outer finally block disconnects it.
 */
package com.zensaria.tvdeploy

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object LgWebosClient {

    /**
     * Full pipeline: fetch developer-mode key → SSH in → stage IPK into /media/developer/temp →
     * luna-send install → launch. [appId] is the app id.
     */
    suspend fun deploy(
        ip: String,
        ipkFile: File,
        appId: String,
        t: Strings,
        log: (String) -> Unit
    ) = withContext(Dispatchers.IO) {
        // 1) developer key — the developer-mode server serves the private key here
        log(t.progressFetchingKey(ip))
        // A failure here throws before any SSH object exists, so nothing needs to be closed.
        val key = fetchPrivateKey(ip, t)

        // 2) SSH connect
        val jsch = JSch()
        // The key is registered from the downloaded bytes with no public key and no passphrase.
        jsch.addIdentity("webos", key, null, null)
        val session = jsch.getSession(SSH_USER, ip, SSH_PORT)
        session.setConfig("StrictHostKeyChecking", "no")
        try {
            // If connect fails, including on authentication, it is rethrown as errLgSsh before the
            // try that disconnects the session.
            session.connect(10_000)
        } catch (e: Exception) {
            throw DeployException(t.errLgSsh, e)
        }
        log(t.progressSshEstablished)
        try {
            // 3) copy IPK into the temp dir
            val remoteIpk = "$REMOTE_TEMP_DIR/${ipkFile.name}"
            val sftp = session.openChannel("sftp") as ChannelSftp
            sftp.connect(10_000)
            try {
                // Every exception is swallowed here, so a real permission problem only shows up
                // later, when put fails.
                try { sftp.mkdir(REMOTE_TEMP_DIR) } catch (_: Exception) { /* ignored, e.g. if it already exists */ }
                log(t.progressSending)
                sftp.put(ipkFile.absolutePath, remoteIpk)
            } finally {
                // The SFTP channel is closed before the install runs, so only exec channels are
                // opened on the session after this point.
                sftp.disconnect()
            }

            // 4) install via luna-send-pub, stream output until FAILED/installed
            log(t.progressInstalling)
            val installParam = JSONObject().apply {
                put("id", appId)
                // ipkUrl is the path on the TV where the file was just uploaded.
                put("ipkUrl", remoteIpk)
                put("subscribe", true)
            }.toString()
            // A FAILED state or a timeout throws here, which skips the rm and launch steps, though
            // the outer finally still disconnects.
            runLunaInstall(session, installParam, t)
            log(t.progressInstalled)

            // best-effort: remove the staged IPK
            execQuiet(session, "/bin/rm -f ${shellQuote(remoteIpk)}")

            // 5) launch (non-fatal if it fails — the app is installed either way)
            log(t.progressLaunching)
            val launchParam = JSONObject().apply { put("id", appId) }.toString()
            // A true result only means the command ran and its output closed, because the exit
            // status is never checked.
            if (!execQuiet(
                    session,
                    "/usr/bin/luna-send-pub -n 1 luna://com.webos.applicationManager/launch ${shellQuote(launchParam)}"
                )
            ) {
                log(t.progressLaunchUnconfirmed)
            }
        } finally {
            session.disconnect()
        }
    }

    private fun fetchPrivateKey(ip: String, t: Strings): ByteArray {
        // The key is fetched over plain HTTP on KEY_SERVER_PORT, with 8-second connect and read
        // timeouts.
        val conn = URL("http://$ip:$KEY_SERVER_PORT/webos_rsa").openConnection() as HttpURLConnection
        conn.connectTimeout = 8_000
        conn.readTimeout = 8_000
        try {
            // Any status other than 200 gives errLgKeyServer, and because this exception is not an
            // IOException, the catches below leave it as it is.
            if (conn.responseCode != 200) throw DeployException(t.errLgKeyServer)
            return conn.inputStream.readBytes()
        } catch (e: SocketTimeoutException) {
            throw DeployException(t.errLgUnreachable(ip), e)
        } catch (e: IOException) {
            throw DeployException(t.errLgUnreachable(ip), e)
        } finally {
            conn.disconnect()
        }
    }

    /** Runs a command, discards its output; returns false if anything throws (best effort). */
    private fun execQuiet(session: Session, cmd: String): Boolean = try {
        val ch = session.openChannel("exec") as ChannelExec
        ch.setCommand(cmd)
        // The stream is taken before connect so no output is lost, and readBytes blocks until the
        // remote command closes its output.
        ch.inputStream.also { ch.connect(5_000); it.readBytes() }
        ch.disconnect()
        true
    } catch (_: Exception) {
        false
    }

    /**
     * Runs luna-send-pub and streams its (line-delimited JSON) output. Throws [DeployException] on
     * FAILED, returns when the package is reported installed or the output ends. Bounded by a 60s deadline.
     */
    private fun runLunaInstall(session: Session, installParam: String, t: Strings) {
        val ch = session.openChannel("exec") as ChannelExec
        ch.setCommand("/usr/bin/luna-send-pub -i luna://com.webos.appInstallService/dev/install ${shellQuote(installParam)}")
        val reader = BufferedReader(InputStreamReader(ch.inputStream))
        ch.connect(10_000)
        val deadline = System.currentTimeMillis() + 60_000
        try {
            while (System.currentTimeMillis() < deadline) {
                // Polling with ready() keeps readLine from blocking forever, so the deadline is
                // checked at least every 200 ms.
                if (!reader.ready()) {
                    if (ch.isClosed) break
                    Thread.sleep(200)
                    continue
                }
                val line = reader.readLine() ?: break
                if (line.isBlank()) continue
                val obj = try {
                    JSONObject(line)
                } catch (_: Exception) {
                    continue
                }
                val details = obj.optJSONObject("details") ?: continue
                // optString gives an empty string for a missing state, which matches neither
                // branch, so that line is ignored.
                val state = details.optString("state") ?: continue
                when {
                    // FAILED is checked first; with no reason present, the raw state text is shown
                    // to the user.
                    state.contains("FAILED", ignoreCase = true) ->
                        throw DeployException(t.errLgInstall(details.optString("reason", state)))
                    // The loop also stops without confirmation when the channel closes or readLine
                    // returns null, and the method then returns normally if the deadline has not
                    // passed.
                    state.contains("installed", ignoreCase = true) ||
                        state.startsWith("SUCCESS", ignoreCase = true) -> return
                }
            }
            // This line is reached either after a break or after the deadline has expired, and
            // only the expired deadline throws.
            if (System.currentTimeMillis() >= deadline) throw DeployException(t.errLgTimeout)
        } finally {
            ch.disconnect()
        }
    }
}

private const val KEY_SERVER_PORT = 9991
private const val SSH_USER = "prisoner"
private const val SSH_PORT = 9922

/** Staging directory for uploaded IPKs on the TV. */
private const val REMOTE_TEMP_DIR = "/media/developer/temp"

/** Wraps [s] in single quotes for a POSIX shell, escaping any embedded single quotes. */
private fun shellQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"
