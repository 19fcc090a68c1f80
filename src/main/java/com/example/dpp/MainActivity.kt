/*
 * Connects a nearby device to Wi-Fi by one of two routes, then registers the saved user against
 * it. In the QR route, a code is scanned with the journeyapps ScanContract and checked for a DPP
 * prefix. The device number is taken from its I: field, and the URI is handed to the system Easy
 * Connect screen through dppLauncher. In the manual route, the user picks an SSID from the
 * connected network plus cached and fresh Wi-Fi scan results, then BleProvisioner scans over BLE
 * and sends the SSID and password to the chosen device. Both routes end in uploadUserInfo, which
 * depends on provisionedDeviceName having been set by the route that succeeded.
 */
package com.example.dpp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.EasyConnectStatusCallback
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.dpp.databinding.ActivityMainBinding
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

/**
 * Flow state is kept only in plain fields, so a recreated activity starts with the manual section
 * hidden, no scanned devices and no remembered device number.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "DppMain"
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * Built on first access; every BLE scan and provision call goes through this one instance, and
     * onDestroy releases it.
     */
    private val bleProvisioner by lazy { BleProvisioner(this) }
    /**
     * Mirrors the manual section's visibility; toggleManualSection is its only writer, so
     * showManualSection can rely on it.
     */
    private var manualSectionVisible = false
    /**
     * Set when the user is sent to location settings. onResume consumes it once and builds the
     * Wi-Fi list on return, without rechecking whether location was actually turned on.
     */
    private var pendingWifiScan = false
    /**
     * At most one scan receiver is live: registering unregisters any previous one first, and the
     * receiver removes itself after its first broadcast with updated results.
     */
    private var wifiScanReceiver: BroadcastReceiver? = null
    /**
     * Cleared at the start of each BLE scan and filled by its onDeviceFound callback;
     * onScanFinished picks the next step from its size.
     */
    private val scannedDevices = mutableListOf<BleProvisionDevice>()
    /**
     * Device number of the device being provisioned, taken from the DPP I: field or the BLE name
     * suffix; null makes uploadUserInfo stop with a message instead of uploading.
     */
    private var provisionedDeviceName: String? = null

    /**
     * A grant continues straight into the scanner; a denial only shows a message.
     */
    private val cameraPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) launchQrScanner() else showResult("需要相机权限才能扫码", false)
    }

    /**
     * Every requested BLE permission must be granted; a partial grant is treated as a denial.
     */
    private val blePermLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
            if (perms.values.all { it }) startBleScan()
            else showResult("需要蓝牙权限", false)
    }

    /**
     * On denial the dropdown falls back to just the connected network, if its name can be read.
     */
    private val wifiScanPermLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
            if (perms.values.all { it }) {
                checkLocationAndScan()
            } else {
                Log.w(TAG, "Wi-Fi scan permission denied")
                showResult("未授予权限，请手动输入 Wi-Fi 名称", false)
                populateWithCurrentWifiOnly()
            }
    }

    /**
     * Backing out of the scanner gives null contents, so null and blank both count as a cancel;
     * anything else is trimmed before the prefix check.
     */
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        val uri = result.contents
        if (uri.isNullOrBlank()) {
            showResult("已取消扫码", false)
        } else {
            onDppUriScanned(uri.trim())
        }
    }

    /**
     * RESULT_OK from the system Easy Connect screen counts as success and triggers the upload,
     * using the number stored in onDppUriScanned. Any other result shows the mapped error and
     * opens the manual section.
     */
    private val dppLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            showResult("配网成功！手环已连接 Wi-Fi", true)
            uploadUserInfo()
        } else {
            // Without result data or the extra, the invalid-URI code is used, and dppErrorToString
            // shows that as an invalid QR code.
            val errCode = result.data?.getIntExtra(
                Settings.EXTRA_EASY_CONNECT_ERROR_CODE,
                EasyConnectStatusCallback.EASY_CONNECT_EVENT_FAILURE_INVALID_URI
            ) ?: EasyConnectStatusCallback.EASY_CONNECT_EVENT_FAILURE_INVALID_URI
            showResult("配网失败：${dppErrorToString(errCode)}\n短按手环按键进入手动配网（蓝牙配网）", false)
            showManualSection()
        }
    }

    /**
     * Only click listeners are wired here; Wi-Fi and BLE work starts from user actions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.scanButton.setOnClickListener { ensureCameraAndScan() }
        binding.bleButton.setOnClickListener { toggleManualSection() }
        binding.manualProvisionButton.setOnClickListener { startManualProvision() }
    }

    /**
     * Picks up the return from location settings started in checkLocationAndScan. The flag is
     * cleared before populating, so later resumes do not rebuild the list.
     */
    override fun onResume() {
        super.onResume()
        if (pendingWifiScan) {
            pendingWifiScan = false
            populateWifiList()
        }
    }

    /**
     * Releases BLE resources and drops any scan receiver still waiting for a broadcast.
     */
    override fun onDestroy() {
        super.onDestroy()
        bleProvisioner.release()
        unregisterWifiScanReceiver()
    }

    /**
     * Each expansion requests Wi-Fi scan permission if it is missing and rebuilds the SSID list;
     * collapsing only hides the section.
     */
    private fun toggleManualSection() {
        manualSectionVisible = !manualSectionVisible
        binding.manualSection.visibility = if (manualSectionVisible) View.VISIBLE else View.GONE
        binding.bleButton.text = if (manualSectionVisible) "收起" else "展开"
        if (manualSectionVisible) {
            ensureWifiScanPermAndPopulate()
        }
    }

    /**
     * Opens the section only when it is closed, so failure paths never collapse it or trigger a
     * second list build.
     */
    private fun showManualSection() {
        if (!manualSectionVisible) toggleManualSection()
    }

    /**
     * From API 33, Wi-Fi scanning is covered by NEARBY_WIFI_DEVICES; below that, fine location is
     * requested instead.
     */
    private fun wifiScanPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * Below API 33, an explanation dialog comes before the location request and offers a
     * manual-entry path; on 33+ the request is sent directly. When everything is already granted,
     * control moves on to the location-service check.
     */
    private fun ensureWifiScanPermAndPopulate() {
        val perms = wifiScanPermissions()
        val missing = perms.any { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }

        if (missing) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                AlertDialog.Builder(this)
                    .setTitle("搜索 Wi-Fi 需要授权")
                    .setMessage("系统要求授予位置权限才能搜索附近 Wi-Fi。\n\n此权限仅用于搜索 Wi-Fi，不会收集位置信息。")
                    .setPositiveButton("好的") { _, _ ->
                        wifiScanPermLauncher.launch(perms)
                    }
                    .setNegativeButton("手动输入") { _, _ ->
                        showResult("您可以直接输入 Wi-Fi 名称和密码", false)
                        populateWithCurrentWifiOnly()
                    }
                    .show()
            } else {
                wifiScanPermLauncher.launch(perms)
            }
        } else {
            checkLocationAndScan()
        }
    }

    /**
     * Below API 33 the location service itself must be on for scan results. If it is off, the user
     * either goes to settings, with pendingWifiScan deferring the list to onResume, or falls back
     * to the current network. The return stops populateWifiList from running while the dialog is
     * open.
     */
    private fun checkLocationAndScan() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !isLocationEnabled()) {
            AlertDialog.Builder(this)
                .setTitle("请开启位置服务")
                .setMessage("Android 系统要求开启位置服务才能搜索附近 Wi-Fi。\n\n这是系统限制，开启后不会收集您的位置信息。")
                .setPositiveButton("去开启") { _, _ ->
                    pendingWifiScan = true
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
                .setNegativeButton("手动输入") { _, _ ->
                    showResult("您可以直接输入 Wi-Fi 名称和密码", false)
                    populateWithCurrentWifiOnly()
                }
                .show()
            return
        }
        populateWifiList()
    }

    /**
     * A missing LocationManager counts as disabled; before API 28, either the GPS or the network
     * provider being on is enough.
     */
    private fun isLocationEnabled(): Boolean {
        val lm = getSystemService(LOCATION_SERVICE) as? LocationManager ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lm.isLocationEnabled
        } else {
            @Suppress("DEPRECATION")
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

    /**
     * connectionInfo.ssid returns UTF-8 names wrapped in double quotes, so these are stripped.
     * Blank names and the <unknown ssid> placeholder become null, and any exception also yields
     * null.
     */
    private fun getCurrentSsid(): String? {
        return try {
            val wifiManager = getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
            @Suppress("DEPRECATION")
            wifiManager.connectionInfo?.ssid
                ?.removeSurrounding("\"")
                ?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
                .also { Log.d(TAG, "getCurrentSsid: $it") }
        } catch (e: Exception) {
            Log.w(TAG, "getCurrentSsid failed", e)
            null
        }
    }

    /**
     * Replaces the dropdown with a single entry and fills the field; when no SSID can be read, the
     * field is left as it is.
     */
    private fun populateWithCurrentWifiOnly() {
        val currentSsid = getCurrentSsid()
        if (currentSsid != null) {
            val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, listOf(currentSsid))
            binding.ssidInput.setAdapter(adapter)
            binding.ssidInput.setText(currentSsid, false)
            Log.d(TAG, "Pre-filled current WiFi: $currentSsid")
        } else {
            Log.d(TAG, "No current WiFi to pre-fill")
        }
    }

    /**
     * Fills the list in two waves: at once from the current SSID plus cached results, and later
     * from the receiver after startScan. The receiver is registered before startScan so the
     * completion broadcast is not missed.
     */
    private fun populateWifiList() {
        val wifiManager = getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wifiManager == null) {
            Log.e(TAG, "WifiManager is null")
            showResult("无法访问 Wi-Fi，请手动输入", false)
            return
        }

        // 1. 始终包含当前已连接的 SSID（即使系统扫描结果不包含它）
        val ssids = mutableSetOf<String>()
        val currentSsid = getCurrentSsid()
        if (currentSsid != null) {
            ssids.add(currentSsid)
        }

        // 2. 尝试读取缓存的扫描结果
        try {
            @Suppress("DEPRECATION")
            val scanResults = wifiManager.scanResults
            Log.d(TAG, "Cached scan results: ${scanResults?.size ?: 0}")
            // Blank SSIDs are dropped and the rest are deduplicated and sorted before joining the
            // set.
            scanResults
                ?.mapNotNull { it.SSID?.takeIf { s -> s.isNotBlank() } }
                ?.distinct()
                ?.sorted()
                ?.let { ssids.addAll(it) }
        } catch (e: Exception) {
            Log.w(TAG, "scanResults failed", e)
        }

        // 3. 注册广播接收器，等待新扫描结果
        registerWifiScanReceiver(wifiManager, currentSsid)

        // 4. 主动触发一次扫描
        try {
            @Suppress("DEPRECATION")
            val started = wifiManager.startScan()
            Log.d(TAG, "startScan returned: $started")
        } catch (e: Exception) {
            Log.w(TAG, "startScan failed", e)
        }

        // 5. 立即更新 UI
        if (ssids.isNotEmpty()) {
            Log.d(TAG, "Found ${ssids.size} SSIDs: $ssids")
            updateSsidAdapter(ssids.toList(), currentSsid)
        } else {
            Log.w(TAG, "No SSIDs found, waiting for scan results...")
            showResult("未搜到 Wi-Fi 列表，请直接在输入框中输入您的 Wi-Fi 名称", false)
        }
    }

    /**
     * The current SSID is written only into an empty field, so a name the user already typed or
     * picked survives a later refresh from the broadcast.
     */
    private fun updateSsidAdapter(ssids: List<String>, currentSsid: String?) {
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, ssids)
        binding.ssidInput.setAdapter(adapter)
        if (currentSsid != null && binding.ssidInput.text.isNullOrBlank()) {
            binding.ssidInput.setText(currentSsid, false)
        }
    }

    /**
     * currentSsid is captured at registration time and reused in onReceive rather than read again.
     */
    private fun registerWifiScanReceiver(wifiManager: WifiManager, currentSsid: String?) {
        unregisterWifiScanReceiver()
        wifiScanReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
                Log.d(TAG, "Scan results broadcast, success=$success")
                // A broadcast without updated results is ignored, and the receiver stays
                // registered for a later one.
                if (!success) return

                val ssids = mutableSetOf<String>()
                if (currentSsid != null) ssids.add(currentSsid)
                try {
                    @Suppress("DEPRECATION")
                    wifiManager.scanResults
                        ?.mapNotNull { it.SSID?.takeIf { s -> s.isNotBlank() } }
                        ?.distinct()
                        ?.sorted()
                        ?.let { ssids.addAll(it) }
                } catch (_: Exception) {}

                Log.d(TAG, "Broadcast scan found ${ssids.size} SSIDs")
                if (ssids.isNotEmpty()) {
                    updateSsidAdapter(ssids.toList(), currentSsid)
                }
                // 只处理一次
                unregisterWifiScanReceiver()
            }
        }
        // Listens only for scan-results broadcasts. The receiver lives until its first successful
        // broadcast, the next registration, or onDestroy.
        registerReceiver(wifiScanReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
    }

    /**
     * Exceptions from unregistering are swallowed and the field is cleared anyway, so a repeated
     * call, or one with nothing registered, has no effect.
     */
    private fun unregisterWifiScanReceiver() {
        wifiScanReceiver?.let {
            try { unregisterReceiver(it) } catch (_: Exception) {}
            wifiScanReceiver = null
        }
    }

    /**
     * With the camera already granted, the scanner opens directly; otherwise cameraPermLauncher
     * decides what happens next.
     */
    private fun ensureCameraAndScan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchQrScanner()
        } else {
            cameraPermLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Decoding is limited to QR codes and the orientation is locked; the outcome arrives in
     * scanLauncher.
     */
    private fun launchQrScanner() {
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("对准手环屏幕上的二维码")
            setBeepEnabled(true)
            setOrientationLocked(true)
        }
        scanLauncher.launch(options)
    }

    private fun onDppUriScanned(uri: String) {
        if (!uri.startsWith("DPP:", true) && !uri.startsWith("dpp://", true)) {
            showResult("无法识别该二维码", false)
            return
        }

        // 提取设备号用于上传
        provisionedDeviceName = extractDeviceNameFromDppUri(uri)
        Log.d(TAG, "DPP device name: $provisionedDeviceName")

        showResult("已识别，正在配网...", false)
        launchSystemDpp(uri)
    }

    /**
     * Easy Connect intents need API 29. Each unavailable case (older OS, no WifiManager, Easy
     * Connect unsupported, or a launch exception) falls back to the manual section.
     */
    private fun launchSystemDpp(dppUri: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            showResult("当前系统不支持扫码配网（需 Android 10+）", false)
            showManualSection()
            return
        }

        val wifiManager = getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wifiManager == null || !wifiManager.isEasyConnectSupported) {
            showResult("当前设备不支持扫码配网，请手动输入", false)
            showManualSection()
            return
        }

        // The system screen receives the DPP URI as intent data; its result comes back in
        // dppLauncher.
        try {
            val intent = Intent(Settings.ACTION_PROCESS_WIFI_EASY_CONNECT_URI).apply {
                data = Uri.parse(dppUri)
            }
            dppLauncher.launch(intent)
        } catch (e: Exception) {
            showResult("扫码配网不可用，请手动输入", false)
            showManualSection()
        }
    }

    // ── 蓝牙手动配网 ──

    private fun startManualProvision() {
        // Checked before any permission work, so an empty name never starts a BLE scan.
        val ssid = binding.ssidInput.text?.toString()?.trim() ?: ""
        if (ssid.isEmpty()) {
            showResult("请先选择或输入 Wi-Fi 名称", false)
            return
        }

        // Disabled for the scan and send. The missing-permission branch re-enables it at once,
        // because the scan then restarts from blePermLauncher.
        binding.manualProvisionButton.isEnabled = false
        binding.manualProvisionButton.text = "连接中..."

        val perms = requiredBlePermissions()
        val missing = perms.any { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing) {
            binding.manualProvisionButton.isEnabled = true
            binding.manualProvisionButton.text = "发送到手环"
            blePermLauncher.launch(perms)
        } else {
            startBleScan()
        }
    }

    /**
     * The list is cleared first so a rescan does not keep earlier devices; UI updates from each
     * callback are posted with runOnUiThread.
     */
    private fun startBleScan() {
        scannedDevices.clear()
        showResult("正在搜索手环...", false)

        bleProvisioner.scanForDevices(
            onDeviceFound = { dev ->
                scannedDevices.add(dev)
                runOnUiThread {
                    showResult("已发现手环：${dev.name ?: dev.address}", false)
                }
            },
            onFinished = {
                runOnUiThread { onScanFinished() }
            },
            onError = { msg ->
                runOnUiThread { showResult(msg, false); resetProvisionButton() }
            },
        )
    }

    /**
     * No devices ends the attempt, exactly one is provisioned without asking, and two or more open
     * a picker.
     */
    private fun onScanFinished() {
        when (scannedDevices.size) {
            0 -> {
                showResult("未发现手环\n请确认手环已进入配网模式", false)
                resetProvisionButton()
            }
            1 -> provisionDevice(scannedDevices[0])
            else -> showDevicePicker(scannedDevices)
        }
    }

    /**
     * A null name shows as a placeholder next to the address. Both the cancel button and a
     * back-press restore the send button, since neither reaches provisionDevice.
     */
    private fun showDevicePicker(devices: List<BleProvisionDevice>) {
        val labels = devices.map { dev ->
            val name = dev.name ?: "未知"
            "$name (${dev.address})"
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("发现多个手环")
            .setItems(labels) { _, which ->
                provisionDevice(devices[which])
            }
            .setNegativeButton("取消") { _, _ -> resetProvisionButton() }
            .setOnCancelListener { resetProvisionButton() }
            .show()
    }

    /**
     * The SSID is read again here because the user may have edited it during the scan or picker.
     * The password is sent untrimmed and may be empty.
     */
    private fun provisionDevice(device: BleProvisionDevice) {
        val ssid = binding.ssidInput.text?.toString()?.trim() ?: ""
        val password = binding.passwordInput.text?.toString() ?: ""
        if (ssid.isEmpty()) {
            showResult("请先选择或输入 Wi-Fi 名称", false)
            resetProvisionButton()
            return
        }

        // 从 BLE 设备名提取设备号
        provisionedDeviceName = extractDeviceNameFromBleName(device.name)
        Log.d(TAG, "BLE device name: $provisionedDeviceName")

        showResult("正在发送 Wi-Fi 信息...", false)
        // The callback string carries the outcome: RESULT:OK: and RESULT:FAIL: prefixes are
        // stripped and the remainder is shown. Any other string is shown in the neutral style, and
        // the button is left as it is.
        bleProvisioner.provision(device.address, ssid, password) { result ->
            runOnUiThread {
                when {
                    result.startsWith("RESULT:OK:") -> {
                        showResult(result.removePrefix("RESULT:OK:"), true)
                        resetProvisionButton()
                        uploadUserInfo()
                    }
                    result.startsWith("RESULT:FAIL:") -> {
                        showResult(result.removePrefix("RESULT:FAIL:"), false)
                        // The resend label leads back to startManualProvision, which runs a fresh
                        // BLE scan before sending again.
                        binding.manualProvisionButton.isEnabled = true
                        binding.manualProvisionButton.text = "重新发送"
                    }
                    else -> showResult(result, false)
                }
            }
        }
    }

    /**
     * API 31+ uses the runtime Bluetooth scan and connect permissions; older versions need fine
     * location for BLE scanning.
     */
    private fun requiredBlePermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // ── UI ──

    private fun showResult(msg: String, success: Boolean) {
        binding.resultCard.visibility = View.VISIBLE
        binding.resultText.text = msg
        // There are only two styles: success, and everything else, so progress and error messages
        // look the same.
        val bgColor = if (success) 0xFFE8F5E9.toInt() else 0xFFE3F2FD.toInt()
        val textColor = if (success) 0xFF2E7D32.toInt() else 0xFF1565C0.toInt()
        binding.resultCard.setCardBackgroundColor(bgColor)
        binding.resultText.setTextColor(textColor)
    }

    /**
     * Restores the idle label and lets the user send again.
     */
    private fun resetProvisionButton() {
        binding.manualProvisionButton.isEnabled = true
        binding.manualProvisionButton.text = "发送到手环"
    }

    /**
     * Before API 29, and for any unlisted code, the raw number is shown in the unknown-error text.
     */
    private fun dppErrorToString(code: Int): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "未知错误 ($code)"
        return when (code) {
            EasyConnectStatusCallback.EASY_CONNECT_EVENT_FAILURE_INVALID_URI -> "二维码无效"
            EasyConnectStatusCallback.EASY_CONNECT_EVENT_FAILURE_AUTHENTICATION -> "认证失败"
            EasyConnectStatusCallback.EASY_CONNECT_EVENT_FAILURE_NOT_COMPATIBLE -> "设备不兼容"
            EasyConnectStatusCallback.EASY_CONNECT_EVENT_FAILURE_CONFIGURATION -> "配置错误"
            EasyConnectStatusCallback.EASY_CONNECT_EVENT_FAILURE_BUSY -> "设备忙，请稍后重试"
            EasyConnectStatusCallback.EASY_CONNECT_EVENT_FAILURE_TIMEOUT -> "连接超时，请重试"
            EasyConnectStatusCallback.EASY_CONNECT_EVENT_FAILURE_GENERIC -> "连接失败，请重试"
            EasyConnectStatusCallback.EASY_CONNECT_EVENT_FAILURE_NOT_SUPPORTED -> "不支持此功能"
            else -> "未知错误 ($code)"
        }
    }

    // ── 设备号提取与上传 ──

    /**
     * 从 DPP 二维码 URI 提取设备号。
     * → 提取 I: 字段后面的内容
     */
    private fun extractDeviceNameFromDppUri(uri: String): String? {
        val cleaned = (if (uri.startsWith("DPP:", true)) uri.substring(4) else uri).removeSuffix(";;").removeSuffix(";")
        // Only the first segment starting with I: counts, matched case-insensitively, so i: works
        // too.
        val field = cleaned.split(";").firstOrNull { it.startsWith("I:", true) } ?: return null
        val value = field.substring(2) // 去掉 "I:" 前缀
        // An empty I: value gives null rather than an empty device number.
        return if (value.isNotBlank()) value else null
    }

    /**
     * 从 BLE 广播名提取设备号。
     * 格式：smartband_<设备号>
     * → 提取 smartband_ 后面的内容
     */
    private fun extractDeviceNameFromBleName(name: String?): String? {
        if (name == null) return null
        val prefix = "smartband_"
        if (!name.startsWith(prefix, true)) return null
        // For example, smartband_A12 gives A12, SmartBand_A12 also gives A12 because the prefix
        // match ignores case, and a bare smartband_ gives null.
        val value = name.substring(prefix.length)
        return if (value.isNotBlank()) value else null
    }

    /**
     * 从本地存储读取用户信息（姓名 + 联系方式），并上传到云端。
     */
    private fun uploadUserInfo() {
        // Copied into a local so the null check smart-casts and the coroutine below uses a fixed
        // value even if the field changes later.
        val deviceName = provisionedDeviceName
        if (deviceName == null) {
            Log.w(TAG, "No device name extracted, skip upload")
            showResult("配网成功，但未识别到设备号，请联系管理员", false)
            return
        }

        // If either name or phone is missing from the user_info preferences, the upload is skipped
        // with only a log entry, and the success message already on screen stays.
        val prefs = getSharedPreferences("user_info", Context.MODE_PRIVATE)
        val name = prefs.getString("name", null)
        val phone = prefs.getString("phone", null)

        if (name == null || phone == null) {
            Log.w(TAG, "No user info saved, skip upload")
            return
        }

        showResult("正在注册用户信息...", false)
        // Runs in lifecycleScope, so the request is cancelled if the activity is destroyed; the
        // success and failure handlers replace the progress message on the result card.
        lifecycleScope.launch {
            CloudApi.registerUser(name, phone, deviceName)
                .onSuccess {
                    showResult("注册成功！\n用户: $name\n设备: $deviceName", true)
                }
                .onFailure { e ->
                    showResult("用户信息上传失败: ${e.message}\n配网已成功，可稍后重试", false)
                }
        }
    }
}
