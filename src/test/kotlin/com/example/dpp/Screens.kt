package com.example.dpp

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.robolectric.Shadows.shadowOf

fun Activity.view(id: Int): View = findViewById(id)!!

fun Activity.text(id: Int): String = (view(id) as TextView).text.toString()

fun Activity.click(id: Int) {
    view(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
