package com.zensaria.tvdeploy

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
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
}
