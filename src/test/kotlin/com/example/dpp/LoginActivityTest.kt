/*
 * Starts LoginActivity through the manifest's launcher intent, fills both fields and presses next.
 * It then checks the stored preferences, the field errors and whether MainActivity was started.
 */
package com.example.dpp

import android.content.Context
import android.content.Intent
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("user_info", Context.MODE_PRIVATE)

    private fun launch(name: String, phone: String): LoginActivity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launcher).setup().get()
        // Confirms that LoginActivity is the launcher activity, so the app opens on this screen.
        assertEquals(LoginActivity::class.java.name, launcher.component!!.className)
        (activity.view(R.id.nameInput) as EditText).setText(name)
        (activity.view(R.id.phoneInput) as EditText).setText(phone)
        // click() also idles the main looper, so the listener's effects are done before the
        // assertions.
        activity.click(R.id.nextButton)
        return activity
    }

    @Test
    fun nextSavesTheUserAndOpensTheMainScreen() {
        // The surrounding spaces must be trimmed before saving, as the expected values show.
        val activity = launch(" 张三 ", "13800138000 ")

        assertEquals("张三", prefs.getString("name", null))
        assertEquals("13800138000", prefs.getString("phone", null))
        // Reads the intent the activity started, which the shadow records instead of launching.
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anEmptyFieldShowsItsErrorAndStays() {
        // A phone made only of spaces counts as empty, so only the phone field shows an error.
        val activity = launch("张三", "  ")

        assertNull((activity.view(R.id.nameLayout) as TextInputLayout).error)
        assertEquals("请输入手机号", (activity.view(R.id.phoneLayout) as TextInputLayout).error)
        // Nothing is saved when validation fails, not even the valid name.
        assertFalse(prefs.contains("name"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }
}
