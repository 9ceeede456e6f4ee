package com.zensaria.tvdeploy

import com.zensaria.tvdeploy.stubs.LgTv
import com.zensaria.tvdeploy.stubs.SamsungTv
import java.io.File
import java.io.IOException
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The deploy clients' error paths, each ending in a DeployException with the user's message. */
class DeployErrorsTest {
    private fun userMessage(deploy: suspend () -> Unit): String {
        try {
            runBlocking { deploy() }
        } catch (e: DeployException) {
            return e.userMessage
        }
        throw AssertionError("no DeployException")
    }

    private fun notAPackage(name: String) =
        File(createTempDirectory().toFile(), name).apply { writeText("not a package") }

    @Test
    fun samsungTvRejectsAFileThatIsNotAWgt() {
        SamsungTv().use {
            val message = userMessage { SamsungSdbClient.deploy("127.0.0.1", notAPackage("x.wgt"), "a.b", FR) {} }
            assertEquals(FR.errSamsungInstall("app_id[a.b] install failed: /home/owner/share/tmp/sdk_tools/tmp/x.wgt is not a wgt package"), message)
        }
    }

    @Test(timeout = 20_000)
    fun samsungTvFailingThePushGivesItsReason() {
        SamsungTv().use { tv ->
            // A folder where the file should go makes the TV answer FAIL and its reason in one packet.
            File(tv.root, "home/owner/share/tmp/sdk_tools/tmp/x.wgt").mkdirs()
            val e = assertThrows(IOException::class.java) {
                runBlocking { SamsungSdbClient.deploy("127.0.0.1", notAPackage("x.wgt"), "a.b", FR) {} }
            }
            assertTrue(e.message, e.message!!.startsWith("push failed: ") && "x.wgt" in e.message!!)
        }
    }

    @Test
    fun samsungTvAskingForKeyAuthIsReported() {
        SamsungTv(askAuth = true).use {
            val message = userMessage { SamsungSdbClient.deploy("127.0.0.1", notAPackage("x.wgt"), "a.b", FR) {} }
            assertTrue(message, message.startsWith(FR.errGeneric("") + "\n") && "authentification par cl\u00e9" in message)
        }
    }

    @Test
    fun lgTvThatDoesNotAnswer() {
        val message = userMessage { LgWebosClient.deploy("127.0.0.1", notAPackage("x.ipk"), "a.b", EN) {} }
        assertEquals(EN.errLgUnreachable("127.0.0.1"), message)
    }

    @Test
    fun lgKeyServerThatIsOff() {
        LgTv(keyServer = false).use {
            val message = userMessage { LgWebosClient.deploy("127.0.0.1", notAPackage("x.ipk"), "a.b", FR) {} }
            assertEquals(FR.errLgKeyServer, message)
        }
    }

    @Test
    fun lgTvRejectsAFileThatIsNotAnIpk() {
        LgTv().use { tv ->
            val message = userMessage { LgWebosClient.deploy("127.0.0.1", notAPackage("x.ipk"), "a.b", FR) {} }
            assertEquals(FR.errLgInstall("/media/developer/temp/x.ipk is not an ipk package"), message)
            assertTrue(tv.installed.isEmpty())
        }
    }
}
