package com.zensaria.tvdeploy

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.zensaria.tvdeploy.stubs.LgTv
import com.zensaria.tvdeploy.stubs.SamsungTv
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.InstrumentationConfiguration

@RunWith(MainActivityTest.Runner::class)
class MainActivityTest {
    /** Leaves SSHD, which the LG TV stand-in runs on, to the system class loader, as its service lookups expect. */
    class Runner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
            InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.sshd.").build()
    }

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val button: Button = activity.findViewById(R.id.deployButton)
    private val log: TextView = activity.findViewById(R.id.logView)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun assertScreenIn(s: Strings) {
        assertEquals(s.title, text(R.id.title))
        assertEquals(s.ipHint, activity.findViewById<EditText>(R.id.ipInput).hint.toString())
        assertEquals(s.deployButton, button.text.toString())
        val phoneIp = text(R.id.phoneIpView)
        val ip = Regex("""\d+\.\d+\.\d+\.\d+""").find(phoneIp)?.value
        assertEquals(if (ip == null) s.phoneIpUnavailable else s.phoneIpLabel(ip), phoneIp)
    }

    /**
     * Types the IP, taps Deploy and runs the main looper until the button comes back. Where the TV
     * refuses at once, the deploy may end inside the tap, so the busy button is not checked then,
     * and its error may be logged before the line the client posted from its own thread.
     */
    private fun deploy(platform: Int, s: Strings = FR, refusedAtOnce: Boolean = false): String {
        activity.findViewById<RadioButton>(platform).isChecked = true
        activity.findViewById<EditText>(R.id.ipInput).setText("127.0.0.1")
        button.performClick()
        if (!refusedAtOnce) {
            assertFalse(button.isEnabled)
            assertEquals(s.deployingButton, button.text.toString())
        }
        val deadline = System.currentTimeMillis() + 60_000
        while (!button.isEnabled && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(button.isEnabled)
        assertEquals(s.deployButton, button.text.toString())
        return log.text.toString()
    }

    @Test
    fun opensInFrenchWithTheSamsungGuide() {
        assertNotNull(activity.supportActionBar)
        assertScreenIn(FR)
        assertEquals(FR.setupSamsung, text(R.id.setupInstructions))
    }

    @Test
    fun switchingLanguageChangesEveryText() {
        activity.findViewById<RadioButton>(R.id.langEn).isChecked = true
        assertScreenIn(EN)
        assertEquals(EN.setupSamsung, text(R.id.setupInstructions))
        activity.findViewById<RadioButton>(R.id.langFr).isChecked = true
        assertScreenIn(FR)
    }

    @Test
    fun switchingPlatformChangesTheGuide() {
        activity.findViewById<RadioButton>(R.id.platformLg).isChecked = true
        assertEquals(FR.setupLg, text(R.id.setupInstructions))
        activity.findViewById<RadioButton>(R.id.platformSamsung).isChecked = true
        assertEquals(FR.setupSamsung, text(R.id.setupInstructions))
    }

    @Test
    fun deployWithAnEmptyIpLogsTheErrorAndSendsNothing() {
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(FR.errGeneric(FR.ipHint), log.text.toString())
        assertTrue(button.isEnabled)
    }

    @Test
    fun deploysToASamsungTv() {
        SamsungTv().use { tv ->
            val lines = deploy(R.id.platformSamsung).lines()
            for (step in listOf(FR.progressConnecting("127.0.0.1:26101"), FR.progressConnected, FR.progressSending,
                FR.progressInstalling, FR.progressInstalled, FR.progressLaunching)) {
                assertTrue(step, step in lines)
            }
            assertFalse(FR.progressLaunchUnconfirmed in lines)
            assertEquals(FR.success, lines.last())
            val pushed = File(tv.root, "home/owner/share/tmp/sdk_tools/tmp/ZensaRia.wgt")
            assertTrue(pushed.readBytes().contentEquals(activity.assets.open("ZensaRia.wgt").readBytes()))
            assertEquals(setOf("sbKDPfAvAm.ZensaRia"), tv.installed)
        }
    }

    @Test
    fun deploysToAnLgTv() {
        LgTv().use { tv ->
            assertEquals(
                listOf(FR.progressFetchingKey("127.0.0.1"), FR.progressSshEstablished, FR.progressSending,
                    FR.progressInstalling, FR.progressInstalled, FR.progressLaunching, FR.success).joinToString("\n"),
                deploy(R.id.platformLg),
            )
            assertEquals(setOf("com.zensaria.lgtv"), tv.installed)
            assertFalse(File(tv.root, "media/developer/temp/ZensaRia-lgtv.ipk").exists())
        }
    }

    @Test
    fun aTvThatDoesNotAnswerEndsInTheLogInTheChosenLanguage() {
        activity.findViewById<RadioButton>(R.id.langEn).isChecked = true
        val connecting = EN.progressConnecting("127.0.0.1:26101")
        val error = EN.errorPrefix + EN.errSamsungConnect("127.0.0.1")
        val logged = deploy(R.id.platformSamsung, EN, refusedAtOnce = true)
        assertTrue(logged, logged == "$connecting\n$error" || logged == "$error\n$connecting")
    }
}
