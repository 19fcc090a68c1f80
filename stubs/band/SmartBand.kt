/*
 * Stand-in for the smart band, a device that is not here: a BLE peripheral played through
 * Robolectric's Bluetooth shadows. It advertises as "smartband_<id>" and serves FFF0 with FFF2 (its
 * own P-256 public key, as a raw point or X.509 DER) and FFF1 (write, notify, CCCD). It collects
 * WIFI_BEGIN … WIFI_END, decrypts the envelope with its private key (ECDH, HKDF-SHA256, AES-256-GCM),
 * checks the SSID and password against the networks it is given and, right after WIFI_END, notifies
 * WIFI_VERIFYING, then WIFI_OK, WIFI_FAIL:CONNECT or WIFI_FAIL:DECRYPT; what it notifies before the
 * phone turns notifications on is lost. Set to drop the link while verifying, it stops advertising
 * when it joined the Wi-Fi, and otherwise keeps advertising and answers the reconnect with its result
 * once its try is over. It advertises ten times a second, so a scan sees it a moment after it starts.
 */
package band

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SmartBand(
    id: String,
    private val address: String,
    /** The Wi-Fi networks in its reach: SSID to password. */
    private val networks: Map<String, String>,
    rawPublicKey: Boolean = true,
) {
    var dropsLinkWhileVerifying = false

    /** How long its try at the Wi-Fi takes after it dropped the link: a reconnect waits that long for the result. */
    var secondsToJoin = 0L

    /** The SSID and password it decrypted last. */
    var decrypted: Pair<String, String>? = null
        private set

    private val keyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()
    private val publicKeyChr = BluetoothGattCharacteristic(
        uuid(0xfff2), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ
    )
    private val provisionChr = BluetoothGattCharacteristic(
        uuid(0xfff1),
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    private val service = BluetoothGattService(uuid(0xfff0), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
    private val handler = Handler(Looper.getMainLooper())
    private val advertisement: ScanResult
    private var envelope: ByteArrayOutputStream? = null
    private var result: String? = null
    private var verifying = false
    private var knowsResultAt = 0L
    private var advertising = true

    init {
        val publicKey = keyPair.public as ECPublicKey
        publicKeyChr.value = if (rawPublicKey) {
            byteArrayOf(4) + coordinate(publicKey.w.affineX) + coordinate(publicKey.w.affineY)
        } else {
            publicKey.encoded
        }
        provisionChr.addDescriptor(
            BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE)
        )
        service.addCharacteristic(publicKeyChr)
        service.addCharacteristic(provisionChr)

        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName("smartband_$id")
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
        advertisement = ScanResult(device, null, -50, 0)
        advertise()
    }

    private fun advertise() {
        if (!advertising) return
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()
            .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement) }
        handler.postDelayed(::advertise, 100)
    }

    private fun accept(gatt: BluetoothGatt) {
        val link = shadowOf(gatt)
        link.addDiscoverableService(service)
        link.allowCharacteristicNotification(provisionChr)
        link.setGattCallback(Link(gatt, link.gattCallback))
        handler.post { link.notifyConnection(address) }
    }

    /** Sits between the phone's GATT calls and its callback, as the band's GATT server does. */
    private inner class Link(val gatt: BluetoothGatt, val phone: BluetoothGattCallback) : BluetoothGattCallback() {
        private var notifying = false

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            phone.onConnectionStateChange(gatt, status, newState)

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) =
            phone.onMtuChanged(gatt, mtu, status)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
            phone.onServicesDiscovered(gatt, status)

        override fun onCharacteristicRead(gatt: BluetoothGatt, chr: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            phone.onCharacteristicRead(gatt, chr, value, status)

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, chr: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val end = chr.uuid == provisionChr.uuid && receive(chr.value)
            phone.onCharacteristicWrite(gatt, chr, status)
            if (end) answer(this)
        }

        /** The phone's descriptor write reaches the band a moment after the phone sends it. */
        @Deprecated("Deprecated in Java")
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post { descriptorWritten(descriptor, status) }
        }

        private fun descriptorWritten(descriptor: BluetoothGattDescriptor, status: Int) {
            @Suppress("DEPRECATION")
            notifying = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            val result = result.takeIf { notifying && verifying }
            phone.onDescriptorWrite(gatt, descriptor, status)
            if (result != null) {
                handler.postDelayed({ notify(result) }, maxOf(0, knowsResultAt - SystemClock.uptimeMillis()))
            }
        }

        fun notify(message: String) {
            if (!notifying || !shadowOf(gatt).isConnected) return
            val bytes = message.toByteArray()
            @Suppress("DEPRECATION")
            provisionChr.value = bytes
            phone.onCharacteristicChanged(gatt, provisionChr, bytes)
        }
    }

    /** Takes one chunk; true once WIFI_END closes the envelope. */
    private fun receive(bytes: ByteArray): Boolean {
        when (String(bytes)) {
            "WIFI_BEGIN" -> {
                envelope = ByteArrayOutputStream()
                result = null
                verifying = false
            }
            "WIFI_END" -> {
                result = envelope?.let { join(it.toString(Charsets.UTF_8.name())) }
                return true
            }
            else -> envelope?.write(bytes)
        }
        return false
    }

    private fun answer(link: Link) {
        val result = result ?: return
        verifying = true
        link.notify("WIFI_VERIFYING")
        if (!dropsLinkWhileVerifying) {
            link.notify(result)
            return
        }
        knowsResultAt = SystemClock.uptimeMillis() + secondsToJoin * 1000
        handler.post { shadowOf(link.gatt).notifyDisconnection(address) }
        if (result == "WIFI_OK") advertising = false
    }

    /** Opens the envelope and tries the network it names. */
    private fun join(json: String): String = try {
        val envelope = JSONObject(json)
        val clientKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(base64(envelope.getString("client_pub"))))
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(keyPair.private)
        agreement.doPhase(clientKey, true)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(hkdfSha256(agreement.generateSecret()), "AES"),
            GCMParameterSpec(128, base64(envelope.getString("nonce")))
        )
        val wifi = JSONObject(String(cipher.doFinal(base64(envelope.getString("ciphertext"))), Charsets.UTF_8))
        val ssid = wifi.getString("ssid")
        val password = wifi.getString("password")
        decrypted = ssid to password
        if (networks[ssid] == password) "WIFI_OK" else "WIFI_FAIL:CONNECT"
    } catch (e: GeneralSecurityException) {
        "WIFI_FAIL:DECRYPT"
    } catch (e: JSONException) {
        "WIFI_FAIL:DECRYPT"
    }

    private fun hkdfSha256(secret: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        mac.init(SecretKeySpec(mac.doFinal(secret), "HmacSHA256"))
        return mac.doFinal("DPP-BLE-PROV".toByteArray() + 1.toByte())
    }

    private fun base64(value: String) = Base64.getDecoder().decode(value)

    private fun coordinate(value: BigInteger) = value.toByteArray().takeLast(32).toByteArray().let {
        ByteArray(32 - it.size) + it
    }

    private fun uuid(short: Int) = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", short))
}
