/*
 * Scans for Bluetooth LE bands by advertised name and then provisions Wi-Fi credentials to a
 * chosen one over GATT. Provisioning is a chain of GATT callbacks: connect, request MTU, discover
 * services, read the device public key from FFF2, encrypt SSID and password into a JSON envelope
 * through BleCrypto, enable notifications on FFF1, write the framed chunks one per
 * acknowledgement, then react to text notifications. Status text goes to one onStatus callback
 * posted to the main looper, and outcomes are prefixed "RESULT:OK:" or "RESULT:FAIL:". If the link
 * drops while the band reports it is verifying, a delayed rescan decides the result: seeing the
 * band again leads to a reconnect to read its answer, and not seeing it counts as success. The
 * fields currentGatt, currentScanCallback, scanTimeout, isWifiVerifying and the verify pair carry
 * state between these phases, so one scan and one connection are tracked at a time.
 */
package com.example.dpp

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID

class BleProvisioner(context: Context) {
    /**
     * The application context outlives any activity passed in and is used for both the Bluetooth
     * service lookup and connectGatt.
     */
    private val appContext = context.applicationContext

    /**
     * FFF1 (CHAR_PROV_UUID) receives the chunked writes and sends the notifications; FFF2
     * (CHAR_PUBKEY_UUID) is read once for the device public key.
     */
    private val SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    private val CHAR_PROV_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
    private val CHAR_PUBKEY_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it turns on notifications for FFF1.
     */
    private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Timeouts and onStatus calls are posted here, so callers get status on the main thread
     * whatever thread the GATT callback ran on.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var currentGatt: BluetoothGatt? = null
    private var currentScanCallback: ScanCallback? = null
    private var scanTimeout: Runnable? = null
    /**
     * Becomes true only on a WIFI_VERIFYING notification and decides whether a later disconnect is
     * a failure or the start of the rescan check; terminal results clear it.
     */
    private var isWifiVerifying = false

    // 重连验证相关
    private var verifyDeviceAddress: String? = null
    /**
     * Captured by provision so checkVerifyResult and connectForResult, which run later from
     * handler posts, report to the same caller and device.
     */
    private var verifyOnStatus: ((String) -> Unit)? = null

    /**
     * Null when the system service or the adapter is missing; every entry point checks for that
     * before going on.
     */
    private fun bluetoothAdapter() =
        (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    // ────────── Scanning ──────────

    fun scanForDevices(
        onDeviceFound: (BleProvisionDevice) -> Unit,
        onFinished: () -> Unit,
        onError: (String) -> Unit,
        timeoutMs: Long = 10_000
    ) {
        // Unlike provision, these early errors call onError directly on the caller's thread
        // without posting.
        val adapter = bluetoothAdapter()
        if (adapter == null) {
            onError("蓝牙不可用")
            return
        }
        if (!adapter.isEnabled) {
            onError("请先打开蓝牙")
            return
        }

        // Stopping the previous scan first cancels its timeout and its callback; otherwise
        // currentScanCallback would be overwritten and the old scan could no longer be stopped.
        stopScan()

        val scanner = adapter.bluetoothLeScanner ?: run {
            onError("BLE 扫描不可用")
            return
        }

        // Low-latency scanning repeats results for the same device, so this set keyed by address
        // makes onDeviceFound fire once per device per scan.
        val seen = mutableSetOf<String>()
        currentScanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val dev = result.device ?: return
                val addr = dev.address ?: return
                // Devices with no cached name are skipped; together the two checks accept any name
                // starting with "smartband" in any case, e.g. "SMARTBAND-01" passes and
                // "Band_smart" does not.
                val name = dev.name ?: return
                if (!name.startsWith("smartband_", ignoreCase = true) &&
                    !name.startsWith("SmartBand", ignoreCase = true)
                ) return
                if (!seen.add(addr)) return
                onDeviceFound(BleProvisionDevice(name, addr, result.rssi))
            }

            // Clearing the callback makes a later stopScan skip the platform call, but the timeout
            // runnable stays posted, so onFinished still runs after timeoutMs.
            override fun onScanFailed(errorCode: Int) {
                onError("扫描失败: $errorCode")
                currentScanCallback = null
            }
        }

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // No scan filters are passed; all filtering is by name inside onScanResult.
        scanner.startScan(null, settings, currentScanCallback)

        // After timeoutMs (10 000 ms by default) the scan stops and onFinished fires; a direct
        // stopScan call removes this runnable, so onFinished then never runs.
        scanTimeout = Runnable {
            stopScan()
            onFinished()
        }.also { handler.postDelayed(it, timeoutMs) }
    }

    /**
     * Can be called repeatedly: the timeout is removed even when no callback is active, and any
     * exception from the platform stopScan is swallowed.
     */
    fun stopScan() {
        scanTimeout?.let { handler.removeCallbacks(it) }
        val cb = currentScanCallback ?: return
        currentScanCallback = null
        try {
            bluetoothAdapter()?.bluetoothLeScanner?.stopScan(cb)
        } catch (_: Exception) {
        }
    }

    // ────────── Provisioning ──────────

    private val CHUNK_SIZE = 200
    /**
     * Records the value from onMtuChanged; 23 is the default ATT MTU before negotiation.
     */
    private var negotiatedMtu = 23

    /**
     * Progress and the final "RESULT:" line all go through onStatus; the result arrives
     * asynchronously from GATT callbacks, a notification or the later verification scan.
     */
    fun provision(
        deviceAddress: String,
        ssid: String,
        password: String,
        onStatus: (String) -> Unit
    ) {
        val adapter = bluetoothAdapter()
        if (adapter == null) {
            post { onStatus("RESULT:FAIL:蓝牙不可用") }
            return
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address; nothing here
        // catches it.
        val device = adapter.getRemoteDevice(deviceAddress)
        // The earlier connection is closed and the verifying flag reset so that a stale flag
        // cannot turn this connection's disconnect into a rescan.
        disconnect()
        isWifiVerifying = false

        // 存储用于验证结果的参数
        verifyDeviceAddress = deviceAddress
        verifyOnStatus = onStatus

        post { onStatus("正在连接...") }

        // Fires after 15 000 ms unless the first onConnectionStateChange of any kind removes it
        // first.
        val connectTimeout = Runnable {
            post { onStatus("RESULT:FAIL:连接超时") }
            currentGatt?.close(); currentGatt = null
        }
        handler.postDelayed(connectTimeout, 15_000)

        currentGatt = device.connectGatt(appContext, false, object : BluetoothGattCallback() {

            private val writeQueue = ArrayDeque<ByteArray>()

            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                handler.removeCallbacks(connectTimeout)
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    post { onStatus("已连接，协商 MTU...") }
                    // 517 is the largest ATT MTU that can be requested; service discovery starts
                    // only in onMtuChanged, so the chain waits for this reply.
                    gatt.requestMtu(517)
                } else {
                    // A disconnect after WIFI_VERIFYING is not a failure: the band may have
                    // dropped BLE while joining Wi-Fi, so the result is checked by rescanning.
                    if (isWifiVerifying) {
                        // 验证中断开 → 稍后扫描检查验证结果
                        post { onStatus("WiFi验证中，请稍候...") }
                        gatt.close(); currentGatt = null
                        // checkVerifyResult runs 5000 ms after the drop and reuses verifyOnStatus
                        // and verifyDeviceAddress saved by provision.
                        handler.postDelayed({ checkVerifyResult() }, 5000)
                    } else {
                        post { onStatus("RESULT:FAIL:连接断开") }
                        gatt.close(); currentGatt = null
                    }
                }
            }

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                // The status argument is not checked; discovery goes ahead with whatever MTU was
                // reported.
                negotiatedMtu = mtu
                post { onStatus("MTU=$mtu，发现服务...") }
                gatt.discoverServices()
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    post { onStatus("RESULT:FAIL:服务发现失败") }
                    gatt.close(); return
                }

                // Flow: Read device public key from FFF2
                val pubkeyChr = gatt.getService(SERVICE_UUID)
                    ?.getCharacteristic(CHAR_PUBKEY_UUID)
                if (pubkeyChr == null) {
                    post { onStatus("RESULT:FAIL:未找到设备公钥特征") }
                    gatt.close(); return
                }
                post { onStatus("读取设备公钥...") }
                // The value arrives in onCharacteristicRead, which continues the chain.
                @Suppress("DEPRECATION")
                gatt.readCharacteristic(pubkeyChr)
            }

            @Deprecated("Deprecated in Java")
            override fun onCharacteristicRead(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                if (status != BluetoothGatt.GATT_SUCCESS ||
                    characteristic.uuid != CHAR_PUBKEY_UUID) {
                    post { onStatus("RESULT:FAIL:读取设备公钥失败") }
                    gatt.close(); return
                }

                // The raw bytes are handed to BleCrypto as the device public key; null or empty
                // values stop the flow.
                val devicePubKeyDer = characteristic.value
                if (devicePubKeyDer == null || devicePubKeyDer.isEmpty()) {
                    post { onStatus("RESULT:FAIL:设备公钥为空") }
                    gatt.close(); return
                }

                post { onStatus("已获取设备公钥 (${devicePubKeyDer.size}B)，加密中...") }

                try {
                    // Encrypt WiFi credentials for the device public key
                    val envelope = BleCrypto.buildEncryptedEnvelope(
                        devicePubKeyDer, ssid, password
                    )
                    // Any exception from building or serializing the envelope is reported as an
                    // encryption failure with its message.
                    val json = envelope.toJsonString()

                    // Send chunked data
                    sendChunked(gatt, json, onStatus)
                } catch (e: Exception) {
                    post { onStatus("RESULT:FAIL:加密失败: ${e.message}") }
                    gatt.close()
                }
            }

            // Builds the whole frame before any write: a WIFI_BEGIN marker, the UTF-8 JSON in
            // slices of at most CHUNK_SIZE bytes, then WIFI_END. A 450-byte JSON gives slices of
            // 200, 200 and 50, so 5 writes in all.
            private fun sendChunked(
                gatt: BluetoothGatt,
                json: String,
                onStatus: (String) -> Unit
            ) {
                val provChr = gatt.getService(SERVICE_UUID)
                    ?.getCharacteristic(CHAR_PROV_UUID)
                if (provChr == null) {
                    post { onStatus("RESULT:FAIL:未找到配网特征") }
                    gatt.close(); return
                }

                // The queue must hold only this message's frames, since writeNextChunk drains it
                // until empty.
                writeQueue.clear()
                writeQueue.addLast("WIFI_BEGIN".toByteArray())
                val jsonBytes = json.toByteArray()
                var offset = 0
                while (offset < jsonBytes.size) {
                    val end = minOf(offset + CHUNK_SIZE, jsonBytes.size)
                    writeQueue.addLast(jsonBytes.copyOfRange(offset, end))
                    offset = end
                }
                writeQueue.addLast("WIFI_END".toByteArray())

                // The count includes the two marker frames.
                post { onStatus("发送 ${writeQueue.size} 个分包...") }
                // Notifications go on before the first chunk: the band answers right after WIFI_END.
                enableNotification(gatt)
            }

            // Completion of the CCCD write is what sends the first frame;
            // descriptor.characteristic is FFF1, the characteristic that takes the writes.
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                writeNextChunk(gatt, descriptor.characteristic, onStatus)
            }

            // Android GATT allows one operation in flight, so frames go one at a time: the first
            // from onDescriptorWrite, each next one from onCharacteristicWrite.
            private fun writeNextChunk(
                gatt: BluetoothGatt,
                chr: BluetoothGattCharacteristic,
                onStatus: (String) -> Unit
            ) {
                val data = writeQueue.removeFirstOrNull()
                // An empty queue only reports that sending is done; the outcome comes later as a
                // notification on FFF1.
                if (data == null) {
                    post { onStatus("数据已发送，等待验证结果...") }
                    return
                }
                // Each frame goes out as a separate write with response.
                writeCharacteristic(gatt, chr, data)
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                // A failed write ends provisioning; the remaining frames are dropped along with
                // the connection.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    post { onStatus("RESULT:FAIL:写入失败: $status") }
                    gatt.close(); return
                }
                val chr = gatt.getService(SERVICE_UUID)
                    ?.getCharacteristic(CHAR_PROV_UUID) ?: return
                writeNextChunk(gatt, chr, onStatus)
            }

            @Deprecated("Deprecated in Java")
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic
            ) {
                // Kotlin's String(ByteArray) decodes as UTF-8; a null value becomes "" and falls
                // to the last branch.
                val msg = characteristic.value?.let { String(it) } ?: ""
                Log.d(TAG, "notification: $msg")

                // Branch order matters: the contains check for WIFI_SAVED runs before the
                // WIFI_FAIL prefix check, so any text holding WIFI_SAVED counts as success. For
                // WIFI_FAIL, text containing CONNECT maps to the password hint, DECRYPT to the
                // decryption message, anything else is shown raw.
                when {
                    msg == "WIFI_VERIFYING" -> {
                        // From here on a disconnect leads to the delayed rescan rather than a
                        // failure.
                        isWifiVerifying = true
                        post { onStatus("手环正在验证WiFi...") }
                    }
                    msg.startsWith("WIFI_OK") -> {
                        isWifiVerifying = false
                        post { onStatus("RESULT:OK:配网成功！手环已连接 WiFi") }
                        gatt.close(); currentGatt = null
                    }
                    msg.contains("WIFI_SAVED") -> {
                        isWifiVerifying = false
                        post { onStatus("RESULT:OK:配网成功！手环已连接 WiFi") }
                        gatt.close(); currentGatt = null
                    }
                    msg.startsWith("WIFI_FAIL") -> {
                        isWifiVerifying = false
                        val detail = when {
                            msg.contains("CONNECT") -> "WiFi连接失败，请确认密码"
                            msg.contains("DECRYPT") -> "数据解密失败"
                            else -> msg
                        }
                        post { onStatus("RESULT:FAIL:$detail") }
                        gatt.close(); currentGatt = null
                    }
                    else -> {
                        post { onStatus("设备回复: $msg") }
                    }
                }
            }

            // API 33+ has a writeDescriptor overload that takes the value; older versions set the
            // value on the descriptor and then write it.
            private fun enableNotification(gatt: BluetoothGatt) {
                val chr = gatt.getService(SERVICE_UUID)
                    ?.getCharacteristic(CHAR_PROV_UUID) ?: return
                gatt.setCharacteristicNotification(chr, true)
                val desc = chr.getDescriptor(CCCD_UUID) ?: return
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                } else {
                    @Suppress("DEPRECATION")
                    desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    @Suppress("DEPRECATION")
                    gatt.writeDescriptor(desc)
                }
            }

            // WRITE_TYPE_DEFAULT is a write with response, so onCharacteristicWrite fires only
            // after the band acknowledges, which paces the queue.
            private fun writeCharacteristic(
                gatt: BluetoothGatt,
                chr: BluetoothGattCharacteristic,
                data: ByteArray
            ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeCharacteristic(
                        chr, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    )
                } else {
                    @Suppress("DEPRECATION")
                    chr.value = data
                    @Suppress("DEPRECATION")
                    chr.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    @Suppress("DEPRECATION")
                    gatt.writeCharacteristic(chr)
                }
            }
        })
    }

    /**
     * 验证中连接断开后，重新扫描手环来判断验证结果：
     * - 能扫描到 → 验证失败，重连获取详情
     * - 扫描不到 → 验证成功
     */
    private fun checkVerifyResult() {
        // Returns silently when provision has never stored a callback.
        val onStatus = verifyOnStatus ?: return
        val targetAddr = verifyDeviceAddress

        post { onStatus("正在检查验证结果...") }

        // A 15 000 ms scan is used; stopScan in onDeviceFound removes the timeout, so onFinished
        // does not also report success. A null targetAddr accepts any matching band.
        scanForDevices(
            onDeviceFound = { dev ->
                if (targetAddr == null || dev.address == targetAddr) {
                    stopScan()
                    // 能扫描到手环 → WiFi 验证失败
                    // 重新连接获取错误详情
                    Log.d(TAG, "band found after verify → failure, reconnecting")
                    post { onStatus("正在获取结果...") }
                    connectForResult(dev.address)
                }
            },
            onFinished = {
                // 扫描结束仍未找到手环 → 验证成功
                if (isWifiVerifying) {
                    isWifiVerifying = false
                    Log.d(TAG, "band not found after verify → success")
                    post { onStatus("RESULT:OK:配网成功！手环已连接 WiFi") }
                }
            },
            onError = { msg ->
                isWifiVerifying = false
                post { onStatus("RESULT:FAIL:$msg") }
            },
            timeoutMs = 15000
        )
    }

    /**
     * 重新连接手环，等待通知获取验证结果详情。
     */
    private fun connectForResult(address: String) {
        // Runs from a scan result after checkVerifyResult has already stopped the scan.
        val onStatus = verifyOnStatus ?: return
        val adapter = bluetoothAdapter() ?: run {
            post { onStatus("RESULT:FAIL:蓝牙不可用") }
            return
        }
        val device = adapter.getRemoteDevice(address)
        // Only the result notification is awaited here; the timeout below reports a failure only
        // while isWifiVerifying is still true.
        disconnect()

        val timeout = Runnable {
            if (isWifiVerifying) {
                isWifiVerifying = false
                post { onStatus("RESULT:FAIL:等待结果超时，请重试") }
                disconnect()
            }
        }
        handler.postDelayed(timeout, 15000)

        currentGatt = device.connectGatt(appContext, false, object : BluetoothGattCallback() {
            // MTU status is ignored; discovery starts once the MTU reply comes in, as in
            // provision.
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                gatt.discoverServices()
            }

            // Only notifications are enabled; nothing is written, so the result must arrive as a
            // notification on FFF1.
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    handler.removeCallbacks(timeout)
                    post { onStatus("RESULT:FAIL:服务发现失败") }
                    gatt.close(); currentGatt = null; return
                }
                val chr = gatt.getService(SERVICE_UUID)
                    ?.getCharacteristic(CHAR_PROV_UUID) ?: return
                gatt.setCharacteristicNotification(chr, true)
                val desc = chr.getDescriptor(CCCD_UUID) ?: return
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                } else {
                    @Suppress("DEPRECATION")
                    desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    @Suppress("DEPRECATION")
                    gatt.writeDescriptor(desc)
                }
            }

            // Any non-connected state is reported as a reconnect failure; unlike provision, this
            // path has no rescan fallback.
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    post { onStatus("已重连，等待结果...") }
                    gatt.requestMtu(517)
                } else {
                    handler.removeCallbacks(timeout)
                    gatt.close(); currentGatt = null
                    isWifiVerifying = false
                    post { onStatus("RESULT:FAIL:重连失败，请重试") }
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic
            ) {
                // The first notification of any kind ends the session: timeout removed, flag
                // cleared, connection closed. DECRYPT is not mapped to its own message here.
                handler.removeCallbacks(timeout)
                val msg = characteristic.value?.let { String(it) } ?: ""
                Log.d(TAG, "reconnect notification: $msg")
                isWifiVerifying = false
                when {
                    msg.startsWith("WIFI_OK") -> {
                        post { onStatus("RESULT:OK:配网成功！手环已连接 WiFi") }
                    }
                    msg.startsWith("WIFI_FAIL") -> {
                        val detail = if (msg.contains("CONNECT")) "WiFi连接失败，请确认密码" else msg
                        post { onStatus("RESULT:FAIL:$detail") }
                    }
                    else -> {
                        post { onStatus("设备回复: $msg") }
                    }
                }
                gatt.close(); currentGatt = null
            }
        })
    }

    // ────────── Cleanup ──────────

    fun disconnect() {
        // Only closes the client; pending timeouts and isWifiVerifying stay as they are, which
        // release handles.
        currentGatt?.close()
        currentGatt = null
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending runnable on this handler, including
     * connect and scan timeouts, a delayed checkVerifyResult and status posts not yet delivered.
     */
    fun release() {
        stopScan()
        disconnect()
        handler.removeCallbacksAndMessages(null)
        isWifiVerifying = false
    }

    /**
     * Always posts, even from the main thread, so status calls run later in the order they were
     * posted.
     */
    private fun post(action: () -> Unit) = handler.post { action() }

    companion object {
        /**
         * Tag for the notification and verification logs.
         */
        private const val TAG = "BleProvisioner"
    }
}
