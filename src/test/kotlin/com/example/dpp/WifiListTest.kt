/*
 * Checks the SSID drop-down in MainActivity's manual section. The current Wi-Fi is listed first,
 * then the scanned networks, and the list is refreshed by one scan-results broadcast after the
 * section opens. When the nearby-Wi-Fi permission is denied, only the current network is listed.
 * setUp fakes the connection info and the scan results before the activity is built, so the first
 * listing already sees them.
 */
package com.example.dpp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.view.View
import android.widget.AutoCompleteTextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiManager

@RunWith(RobolectricTestRunner::class)
class WifiListTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var wifi: ShadowWifiManager
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        // "Home" is the network the phone is connected to.
        wifi.setConnectionInfo(WifiInfo.Builder().setSsid("Home".toByteArray()).build())
        // Set before the activity is built, so the first listing already has these results.
        scanned("Office", "Cafe", "Home")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, activity.view(R.id.manualSection).visibility)
        assertEquals("展开", activity.text(R.id.bleButton))
    }

    /**
     * All the results share one BSSID, level and frequency; only the SSIDs differ.
     */
    private fun scanned(vararg ssids: String) =
        wifi.setScanResults(ssids.map { ShadowScanResult.newInstance(it, "02:00:00:00:00:01", "", -50, 2412) })

    /** What the system sends when a Wi-Fi scan has new results. */
    private fun scanResultsUpdated() {
        // EXTRA_RESULTS_UPDATED true marks the results as fresh.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
        // Runs the receiver's work on the activity's looper before the list is read.
        shadowOf(activity.mainLooper).idle()
    }

    private fun dropDown(): List<String> {
        val adapter = (activity.view(R.id.ssidInput) as AutoCompleteTextView).adapter
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    @Test
    fun openingTheSectionListsTheCurrentWifiFirstAndRefreshesOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)

        activity.click(R.id.bleButton)
        assertEquals(View.VISIBLE, activity.view(R.id.manualSection).visibility)
        assertEquals("收起", activity.text(R.id.bleButton))
        // "Home" comes first as the current network and appears only once, even though it was also
        // scanned. The rest follow alphabetically: Cafe before Office.
        assertEquals(listOf("Home", "Cafe", "Office"), dropDown())
        // The current network is also preselected in the input.
        assertEquals("Home", activity.text(R.id.ssidInput))

        scanned("Library", "Bakery")
        scanResultsUpdated()
        // The fresh results replace the old ones, but "Home" stays first because it comes from the
        // connection info.
        assertEquals(listOf("Home", "Bakery", "Library"), dropDown())

        scanned("Airport")
        scanResultsUpdated()
        // A second broadcast changes nothing, so the list is refreshed only once after opening.
        assertEquals(listOf("Home", "Bakery", "Library"), dropDown())
    }

    @Test
    fun aDeniedPermissionListsTheCurrentWifiOnly() {
        activity.click(R.id.bleButton)
        // No permission was granted in this test, so opening the section requests
        // NEARBY_WIFI_DEVICES.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.NEARBY_WIFI_DEVICES), request.requestedPermissions.toList())

        // Answers the request as the system would, with a denial.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals("未授予权限，请手动输入 Wi-Fi 名称", activity.text(R.id.resultText))
        // Only the current network remains, taken from the connection info, with no scan results.
        assertEquals(listOf("Home"), dropDown())
        assertEquals("Home", activity.text(R.id.ssidInput))
    }
}
