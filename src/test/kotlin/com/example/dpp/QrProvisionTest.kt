/*
 * Exercises the QR path of MainActivity. Screens.scanQr answers the barcode scanner, and
 * MainActivity then either starts Easy Connect with the DPP URI or shows why it did not. Easy
 * Connect's answer is fed back with receiveResult, and the tests check the result text and whether
 * the manual section opens. EasyConnectPhone makes WifiManager report Easy Connect support as the
 * test chooses.
 */
package com.example.dpp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [QrProvisionTest.EasyConnectPhone::class])
class QrProvisionTest {
    /** A phone whose Wi-Fi does Easy Connect, which Robolectric's WifiManager says it does not. */
    @Implements(WifiManager::class)
    class EasyConnectPhone : ShadowWifiManager() {
        @Implementation
        protected fun isEasyConnectSupported() = supported

        companion object {
            /**
             * This is a static value that outlives any one test, so setUp resets it.
             */
            var supported = true
        }
    }

    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        EasyConnectPhone.supported = true
        // Granted before the activity starts, so tapping scanButton opens the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun aScannedDppCodeGoesToEasyConnectAndSucceeds() {
        val uri = "DPP:C:81/1;I:SB1234;K:MDkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDIgAD;;"

        val easyConnect = activity.scanQr(uri)!!
        // The scanned URI is passed unchanged as the Easy Connect intent's data.
        assertEquals(uri, easyConnect.dataString)

        shadowOf(activity).receiveResult(easyConnect, Activity.RESULT_OK, null)
        // RESULT_OK with no data is enough for the success message.
        assertEquals("配网成功！手环已连接 Wi-Fi", activity.text(R.id.resultText))
    }

    @Test
    fun otherCodesCancelsAndEasyConnectErrorsShowTheirMessages() {
        // A code that is not a DPP code gives the unrecognised-code message and starts no Easy
        // Connect.
        assertNull(activity.scanQr("WIFI:S:Home;T:WPA;P:secret;;"))
        assertEquals("无法识别该二维码", activity.text(R.id.resultText))

        assertNull(activity.scanQr(null))
        // A cancelled scan only reports the cancel; the manual section stays hidden.
        assertEquals("已取消扫码", activity.text(R.id.resultText))
        assertEquals(View.GONE, activity.view(R.id.manualSection).visibility)

        val easyConnect = activity.scanQr("DPP:I:SB1;K:MDkw;;")!!
        shadowOf(activity).receiveResult(
            easyConnect, Activity.RESULT_CANCELED,
            Intent().putExtra(Settings.EXTRA_EASY_CONNECT_ERROR_CODE, -2)
        )
        // For this error code, the screen shows the matching failure message and then opens the
        // manual section as the Bluetooth fallback.
        assertEquals("配网失败：认证失败\n短按手环按键进入手动配网（蓝牙配网）", activity.text(R.id.resultText))
        assertEquals(View.VISIBLE, activity.view(R.id.manualSection).visibility)
    }

    @Test
    fun withoutEasyConnectTheManualSectionOpens() {
        EasyConnectPhone.supported = false

        // Without support, no Easy Connect intent is started, and the manual section opens
        // instead.
        assertNull(activity.scanQr("DPP:I:SB1;K:MDkw;;"))
        assertEquals("当前设备不支持扫码配网，请手动输入", activity.text(R.id.resultText))
        assertEquals(View.VISIBLE, activity.view(R.id.manualSection).visibility)
    }
}
