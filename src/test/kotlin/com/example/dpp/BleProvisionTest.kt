/*
 * Runs MainActivity's Bluetooth provisioning end to end under Robolectric against SmartBand
 * objects, which hook into the shadow Bluetooth adapter when constructed. setUp grants
 * permissions, turns Bluetooth on and opens the manual section. Each test then creates bands,
 * types a Wi-Fi network, presses send and advances the main looper's clock, so that scanning, GATT
 * steps, band notifications and timeouts all run. The assertions read the result text, the send
 * button's label and state, and what each band decrypted. Together the tests cover success, a
 * wrong password, missing prerequisites, a two-band picker, links dropped while verifying, a
 * result timeout and both public-key encodings.
 */
package com.example.dpp

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.widget.TextView
import band.SmartBand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class BleProvisionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow of the one adapter that both MainActivity and SmartBand get from
     * BluetoothManager. Tests switch it off to reach the "Bluetooth off" branch.
     */
    private val bluetooth = shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter)
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Granted before the activity starts, so no permission request interrupts the flow.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.NEARBY_WIFI_DEVICES
        )
        bluetooth.setEnabled(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opens the manual section that holds the SSID and password inputs and the send button.
        activity.click(R.id.bleButton)
    }

    /**
     * Every band reaches only "Home", with password "secret123", so any other password ends in
     * WIFI_FAIL:CONNECT. The address ends with the id, so bands with different ids are different
     * devices.
     */
    private fun band(id: String, rawPublicKey: Boolean = true) =
        SmartBand(id, "00:11:22:33:44:$id", mapOf("Home" to "secret123"), rawPublicKey)

    /** Types the Wi-Fi into the manual section and sends it, then lets the scan and the link run. */
    private fun send(ssid: String, password: String) {
        (activity.view(R.id.ssidInput) as TextView).text = ssid
        (activity.view(R.id.passwordInput) as TextView).text = password
        activity.click(R.id.manualProvisionButton)
        // Advances the looper's clock by 60 seconds without real waiting. This runs every task due
        // in that span, including the band's advertising every 100 ms and its delayed results.
        idleFor(60)
    }

    private fun assertButton(label: String) {
        assertEquals(label, activity.text(R.id.manualProvisionButton))
        // An enabled button shows that the attempt has finished, whatever its outcome.
        assertTrue(activity.view(R.id.manualProvisionButton).isEnabled)
    }

    @Test
    fun theBandJoinsTheWifiSentOverBle() {
        val band = band("01")

        send("Home", "secret123")

        // A matching pair proves the app encrypted to this band's public key, because the band
        // decrypts with its own private key.
        assertEquals("Home" to "secret123", band.decrypted)
        assertEquals("配网成功！手环已连接 WiFi", activity.text(R.id.resultText))
        assertButton("发送到手环")
    }

    @Test
    fun aWrongPasswordOffersToSendAgain() {
        band("01")
        // "wrong" still decrypts, but it fails the band's network check, so the band notifies
        // WIFI_FAIL:CONNECT.
        send("Home", "wrong")
        assertEquals("WiFi连接失败，请确认密码", activity.text(R.id.resultText))
        assertButton("重新发送")
    }

    @Test
    fun withoutBluetoothABandOrAnSsidNothingIsSent() {
        // The three sends check the prerequisites in turn: Bluetooth off, then no band
        // advertising, then a blank SSID.
        bluetooth.setEnabled(false)
        send("Home", "secret123")
        assertEquals("请先打开蓝牙", activity.text(R.id.resultText))
        assertButton("发送到手环")

        bluetooth.setEnabled(true)
        send("Home", "secret123")
        assertEquals("未发现手环\n请确认手环已进入配网模式", activity.text(R.id.resultText))
        assertButton("发送到手环")

        val band = band("01")
        // A whitespace-only SSID counts as missing. decrypted staying null shows that nothing
        // reached the band.
        send("  ", "secret123")
        assertEquals("请先选择或输入 Wi-Fi 名称", activity.text(R.id.resultText))
        assertNull(band.decrypted)
        assertButton("发送到手环")
    }

    @Test
    fun twoBandsOpenAPickerThatCanBeCancelled() {
        band("01")
        val second = band("02")
        send("Home", "secret123")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleFor(1)
        assertButton("发送到手环")

        send("Home", "secret123")
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        // One item per advertising band.
        assertEquals(2, picker.items.size)
        // Picks by advertised name, so the test does not depend on the order of the items.
        picker.clickOnItem(picker.items.indexOfFirst { it.startsWith("smartband_02") })
        idleFor(60)

        assertEquals("Home" to "secret123", second.decrypted)
        assertEquals("配网成功！手环已连接 WiFi", activity.text(R.id.resultText))
    }

    @Test
    fun aBandThatJoinedWhileTheLinkWasDownIsNotFoundAgain() {
        // With the right password, the band drops the link and stops advertising. The app must
        // report success without finding the band again.
        band("01").dropsLinkWhileVerifying = true
        send("Home", "secret123")
        assertEquals("配网成功！手环已连接 WiFi", activity.text(R.id.resultText))
    }

    @Test
    fun aBandThatFailedWhileTheLinkWasDownAnswersTheReconnect() {
        band("01").dropsLinkWhileVerifying = true
        // With a wrong password, the band keeps advertising. After the reconnect it notifies
        // WIFI_FAIL:CONNECT once notifications are back on.
        send("Home", "wrong")
        assertEquals("WiFi连接失败，请确认密码", activity.text(R.id.resultText))
        assertButton("重新发送")
    }

    @Test
    fun aReconnectThatGetsNoResultTimesOutInsteadOfReportingSuccess() {
        // The band's result becomes available 30 seconds after the drop. The expected timeout
        // message shows that the app stops waiting before then, within the 60 seconds that send
        // idles.
        band("01").apply { dropsLinkWhileVerifying = true; secondsToJoin = 30 }
        send("Home", "wrong")
        assertEquals("等待结果超时，请重试", activity.text(R.id.resultText))
        assertButton("重新发送")
    }

    @Test
    fun anX509PublicKeyIsAcceptedLikeARawPoint() {
        // FFF2 then holds the X.509 DER encoding instead of the raw 0x04, X, Y point.
        val band = band("01", rawPublicKey = false)
        send("Home", "secret123")
        assertEquals("Home" to "secret123", band.decrypted)
        assertEquals("配网成功！手环已连接 WiFi", activity.text(R.id.resultText))
    }
}
