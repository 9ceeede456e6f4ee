/*
 * Lets the user pick a language and a TV platform, enter a TV's IP address and push a bundled app
 * package to it. Selection changes and deploy state all go through refreshTexts, which rebuilds
 * labels from the selected string set and the phone's detected IPv4 address. A deploy click copies
 * the matching asset into the cache directory and passes it to that platform's client inside a
 * lifecycle coroutine, which logs progress, success or errors. The deploying flag stops
 * overlapping runs until the coroutine's finally block clears it.
 */
package com.zensaria.tvdeploy

import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.launch

private const val LG_APP_ID = "com.zensaria.lgtv"

private const val SAMSUNG_APP_ID = "sbKDPfAvAm.ZensaRia"

class MainActivity : AppCompatActivity() {

    private lateinit var langGroup: RadioGroup
    private lateinit var platformGroup: RadioGroup
    private lateinit var titleView: TextView
    private lateinit var setupView: TextView
    private lateinit var phoneIpView: TextView
    private lateinit var ipInput: EditText
    private lateinit var deployButton: Button
    private lateinit var logView: TextView
    private lateinit var rootScrollView: ScrollView

    /**
     * Read fresh each time, so anything other than the English button, including no selection,
     * gives FR.
     */
    private val strings
        get() = if (langGroup.checkedRadioButtonId == R.id.langEn) EN else FR

    /**
     * Any selection other than the Samsung button counts as LG, both for the instructions and for
     * the deploy.
     */
    private val isSamsung
        get() = platformGroup.checkedRadioButtonId == R.id.platformSamsung

    /**
     * Read by refreshTexts to pick the button label and by onDeployClicked to ignore repeated
     * clicks.
     */
    private var deploying = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Keep the screen on while the activity is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        langGroup = findViewById(R.id.langGroup)
        platformGroup = findViewById(R.id.platformGroup)
        titleView = findViewById(R.id.title)
        setupView = findViewById(R.id.setupInstructions)
        phoneIpView = findViewById(R.id.phoneIpView)
        ipInput = findViewById(R.id.ipInput)
        deployButton = findViewById(R.id.deployButton)
        logView = findViewById(R.id.logView)
        rootScrollView = findViewById(R.id.rootScrollView)

        // Either group changing rewrites every text, because the setup instructions depend on both
        // selections.
        langGroup.setOnCheckedChangeListener { _, _ -> refreshTexts() }
        platformGroup.setOnCheckedChangeListener { _, _ -> refreshTexts() }
        deployButton.setOnClickListener { onDeployClicked() }

        refreshTexts()
    }

    /**
     * Keeps every label, hint and dynamic state in sync with the currently
     * selected language and platform.
     */
    private fun refreshTexts() {
        val s = strings
        titleView.text = s.title
        ipInput.hint = s.ipHint
        deployButton.text = if (deploying) s.deployingButton else s.deployButton
        setupView.text = if (isSamsung) s.setupSamsung else s.setupLg

        val myIp = getPhoneIpAddress()
        phoneIpView.text = if (myIp != null) s.phoneIpLabel(myIp) else s.phoneIpUnavailable
    }

    /**
     * Best-effort detection of the phone's current LAN IPv4 address, skipping
     * loopback and down interfaces and non-IPv4 addresses. Returns null when
     * nothing is available.
     */
    private fun getPhoneIpAddress(): String? {
        return try {
            // The first IPv4 address of the first up, non-loopback interface wins, so the order of
            // the interfaces decides which address is shown.
            NetworkInterface.getNetworkInterfaces().asSequence()
                .filter { !it.isLoopback && it.isUp }
                .flatMap { it.inetAddresses.asSequence() }
                .filterIsInstance<Inet4Address>()
                .firstOrNull()
                ?.hostAddress
        } catch (e: Exception) {
            // Any exception during enumeration gives null, which is shown as the unavailable
            // label.
            null
        }
    }

    private fun appendLog(msg: String) {
        // Deploy callbacks may arrive off the main thread, so view updates are moved onto it.
        runOnUiThread {
            // A newline goes before each message except the first, so the log never starts with a
            // blank line.
            logView.append(if (logView.text.isEmpty()) msg else "\n$msg")
            // Posting the scroll waits until the new text is laid out, so the view reaches the
            // real bottom.
            rootScrollView.post { rootScrollView.fullScroll(ScrollView.FOCUS_DOWN) }
        }
    }

    private fun onDeployClicked() {
        if (deploying) return
        val s = strings
        val ip = ipInput.text.toString().trim()
        if (ip.isEmpty()) {
            // An empty address logs the generic error with the hint text as its detail and leaves
            // the state untouched.
            appendLog(s.errGeneric(s.ipHint))
            return
        }

        // Set before refreshTexts so the button shows the deploying label at once.
        deploying = true
        refreshTexts()
        deployButton.isEnabled = false
        logView.text = ""
        // Captured before launching, so changing the radio buttons mid-deploy cannot switch the
        // platform or the language for this run.
        val samsung = isSamsung

        lifecycleScope.launch {
            try {
                if (samsung) {
                    val wgt = extractAsset("ZensaRia.wgt")
                    SamsungSdbClient.deploy(ip, wgt, SAMSUNG_APP_ID, s) { msg ->
                        appendLog(msg)
                    }
                } else {
                    val ipk = extractAsset("ZensaRia-lgtv.ipk")
                    LgWebosClient.deploy(ip, ipk, LG_APP_ID, s) { msg ->
                        appendLog(msg)
                    }
                }
                appendLog(s.success)
            } catch (e: DeployException) {
                // DeployException carries its own user-facing message; other exceptions fall back
                // to their message, or to toString when it is null.
                appendLog(s.errorPrefix + e.userMessage)
            } catch (e: Exception) {
                appendLog(s.errorPrefix + s.errGeneric(e.message ?: e.toString()))
            } finally {
                // Restores the idle state after success, after any failure and on cancellation.
                deploying = false
                deployButton.isEnabled = true
                refreshTexts()
            }
        }
    }

    /**
     * Copies a packaged asset into cacheDir under the same name, overwriting any earlier copy, and
     * returns that file. The clients are given this file rather than the asset itself.
     */
    private fun extractAsset(name: String): File {
        val file = File(cacheDir, name)
        assets.open(name).use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        }
        return file
    }

}
