/*
 * Tests the screen before a session. Opening it asks for Bluetooth discoverability and missing
 * permissions, and the battery reading picks between the normal and low-battery layouts. The start
 * button leads to the session only after discoverability has been granted. Each test plants a
 * sticky battery broadcast before building the activity, because the screen reads the battery
 * while it opens. Activity starts and their results are driven through the activity's shadow.
 */
package com.dalnelix.givemespace.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.BatteryManager
import android.view.View
import com.dalnelix.givemespace.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTrackingActivityTest {
    // The system holds a sticky battery broadcast; Robolectric has none until one is sent.
    private fun open(level: Int = 31, scale: Int = 200): StartTrackingActivity {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
        )
        return Robolectric.buildActivity(StartTrackingActivity::class.java).setup().get()
    }

    private fun StartTrackingActivity.isShown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun openingAsksForDiscoverabilityAndMissingPermissions() {
        val activity = open()
        // Drains every intent started for a result and demands exactly one discoverability request
        // among them, which must ask for 3600 s.
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
            .single { it.action == BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE }
        assertEquals(3600, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0))
        assertEquals("Making Device Discoverable", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions
            .contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // 31 of 200 is 15.5 %, above the warning.
        assertTrue(activity.isShown(R.id.normalLayout))
        assertFalse(activity.isShown(R.id.battery_low_layout))
    }

    @Test
    fun withoutBluetoothTheToastSaysSo() {
        // Set before open, so the activity finds Bluetooth unsupported from the start.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        open()
        assertEquals("Bluetooth not supporting", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lowBatteryWarnsUntilContinueAndCancelCloses() {
        // 30 of 200 is 15 %, which shows the low-battery layout; continue swaps back to the normal
        // layout, and cancel still finishes the activity afterwards.
        val activity = open(30, 200)
        assertFalse(activity.isShown(R.id.normalLayout))
        assertTrue(activity.isShown(R.id.battery_low_layout))
        activity.findViewById<View>(R.id.btn_continue).performClick()
        assertTrue(activity.isShown(R.id.normalLayout))
        assertFalse(activity.isShown(R.id.battery_low_layout))
        activity.findViewById<View>(R.id.btn_cancel).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startTrackingNeedsDiscoverabilityThenOpensTheSession() {
        val activity = open()
        val shadow = shadowOf(activity)
        val start = activity.findViewById<View>(R.id.btnStartTracking)
        start.performClick()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadow.nextStartedActivityForResult.intent.action)
        // A cancelled answer leads straight to a new discoverability request.
        shadow.callOnActivityResult(StartTrackingActivity.REQUEST_CODE_ACTIVITY, Activity.RESULT_CANCELED, null)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadow.nextStartedActivityForResult.intent.action)

        // A discoverability request reports the granted duration as its result code, so 3600 here
        // means accepted.
        shadow.callOnActivityResult(StartTrackingActivity.REQUEST_CODE_ACTIVITY, 3600, null)
        start.performClick()
        // Once accepted, the start click opens a dialog instead of asking again, and its okay
        // button starts BreachActivity.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.button_okey).performClick()
        assertEquals(BreachActivity::class.java.name, shadow.nextStartedActivity.component!!.className)

        // Back from this screen finishes it without a dialog.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
