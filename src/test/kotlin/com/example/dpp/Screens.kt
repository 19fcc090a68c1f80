/*
 * Shared test helpers. They find views, read their text, click a view and then run the main
 * looper, advance simulated time, and play the barcode scanner's answer for MainActivity.
 */
package com.example.dpp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/**
 * The !! makes a missing id fail at once, at the lookup.
 */
fun Activity.view(id: Int): View = findViewById(id)!!

fun Activity.text(id: Int): String = (view(id) as TextView).text.toString()

fun Activity.click(id: Int) {
    view(id).performClick()
    // Runs the tasks the click posted, so the effects are visible to the next assertion.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Moves the main looper's clock forward and runs every delayed task that becomes due, without real
 * waiting.
 */
fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/**
 * Taps scanButton and answers the camera scanner with [contents] (null: the scan is cancelled).
 * Returns the Easy Connect intent if the app launched one.
 */
fun MainActivity.scanQr(contents: String?): Intent? {
    click(R.id.scanButton)
    val scanner = shadowOf(this).nextStartedActivityForResult.intent
    // Ensures that the activity started for a result is the camera scanner, before answering it.
    assertEquals(CaptureActivity::class.java.name, scanner.component!!.className)
    val answer = contents?.let { Intent().putExtra(Intents.Scan.RESULT, it) }
    // Null contents become RESULT_CANCELED with no data; otherwise RESULT_OK with the scan text.
    shadowOf(this).receiveResult(scanner, if (answer == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, answer)
    // Filtered by action, so a result that started anything other than Easy Connect returns null.
    return shadowOf(this).nextStartedActivityForResult?.intent
        ?.takeIf { it.action == Settings.ACTION_PROCESS_WIFI_EASY_CONNECT_URI }
}
