/*
 * Checks what happens after Easy Connect reports success. The saved user, together with the band
 * id from the DPP code's I: field, is posted to a local CloudServer, and the screen shows the
 * outcome. CloudApi.baseUrl is pointed at that server in setUp, and the EasyConnectPhone shadow
 * lets the QR path reach Easy Connect. The tests cover success, a refused request, an unreachable
 * server, and the two cases where nothing is sent.
 */
package com.example.dpp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Looper
import cloud.CloudServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [QrProvisionTest.EasyConnectPhone::class])
class CloudRegistrationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cloud = CloudServer(0)
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // CloudApi is a single shared object, so each test points it at its own server before the
        // activity starts.
        CloudApi.baseUrl = cloud.url()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = cloud.stop()

    /** Provisions the band by its QR code, Easy Connect answering success, and returns what the screen then shows. */
    private fun provisionByQr(dppUri: String): String {
        val easyConnect = activity.scanQr(dppUri)!!
        shadowOf(activity).receiveResult(easyConnect, Activity.RESULT_OK, null)
        // Registration runs on Dispatchers.IO against a real socket, so the loop alternates idling
        // the main looper with real sleeps. 400 rounds of 25 ms give about 10 seconds, the same as
        // CloudApi's connect and read timeouts.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            val shown = activity.text(R.id.resultText)
            // Any text other than the in-progress message ends the wait.
            if (shown != "正在注册用户信息...") return shown
            Thread.sleep(25)
        }
        throw AssertionError("the registration never ended")
    }

    private fun signIn(name: String, phone: String) {
        // commit() writes synchronously, so the activity sees the user before the scan.
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
            .putString("name", name).putString("phone", phone).commit()
    }

    @Test
    fun theUserIsRegisteredWithTheBandsId() {
        signIn("张三", "13800138000")

        // "SB-7788", taken from the I: field, is what the server records as deviceName.
        assertEquals("注册成功！\n用户: 张三\n设备: SB-7788", provisionByQr("DPP:C:81/1;I:SB-7788;K:MDkw;;"))
        assertEquals(listOf(CloudServer.Registration("张三", "13800138000", "SB-7788")), cloud.registrations)
    }

    @Test
    fun aRefusedOrUnreachableRegistrationShowsWhy() {
        // A phone of one space makes the server refuse the request. Its error text, "missing
        // field: phone", appears in the message.
        signIn("张三", " ")
        assertEquals("用户信息上传失败: missing field: phone\n配网已成功，可稍后重试", provisionByQr("DPP:I:SB1;K:MDkw;;"))

        signIn("张三", "13800138000")
        cloud.stop()
        // With the server stopped, the socket's own exception message is shown instead.
        assertTrue(provisionByQr("DPP:I:SB1;K:MDkw;;").startsWith("用户信息上传失败: Connection refused"))
        assertTrue(cloud.registrations.isEmpty())
    }

    @Test
    fun withoutUserInfoOrABandIdNothingIsSent() {
        // No user was saved, so only the plain success message appears and no request is made.
        assertEquals("配网成功！手环已连接 Wi-Fi", provisionByQr("DPP:I:SB1;K:MDkw;;"))

        signIn("张三", "13800138000")
        // A code without an I: field gives the "no device id" message, and nothing is sent.
        assertEquals("配网成功，但未识别到设备号，请联系管理员", provisionByQr("DPP:C:81/1;K:MDkw;;"))
        assertTrue(cloud.registrations.isEmpty())
    }
}
