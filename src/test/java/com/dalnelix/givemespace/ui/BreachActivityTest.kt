/*
 * Tests the tracking session screen through Robolectric shadows. Fake devices arrive as
 * ACTION_FOUND broadcasts, and the main looper's clock is moved by hand to run the ten-second
 * discovery rounds. Dialogs are answered by clicking their buttons. The top-level helpers are also
 * used by the timer tests in this package. Each test opens a fresh activity, and helpers call
 * advance(0) after a broadcast or click so that the posted work has run before the next assertion.
 */
package com.dalnelix.givemespace.ui

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.os.Parcel
import android.os.Vibrator
import android.widget.Button
import com.dalnelix.givemespace.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Opens a tracking session with Bluetooth on or off; serious_strike gets media info so it plays. */
fun openBreachActivity(bluetoothOn: Boolean = true): BreachActivity {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn)
    // A media info with a 1000 ms length and no preparation delay lets the shadow player prepare
    // and start the alert sound, which aPhoneCloserThanOneMeterIsCountedWithAnAlert checks.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    return Robolectric.buildActivity(BreachActivity::class.java).setup().get()
}

/** Moves the main looper's clock forward, running what falls due. */
fun advance(seconds: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}

/** Ends the running discovery and tells whether a new one has started after [seconds]. */
fun nextDiscoveryStartsIn(seconds: Long): Boolean {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    // Cancelling first makes isDiscovering false, so a true result can only come from a discovery
    // the activity started again during the wait.
    adapter.cancelDiscovery()
    advance(seconds)
    return adapter.isDiscovering
}

@RunWith(RobolectricTestRunner::class)
class BreachActivityTest {
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    /**
     * deviceClass is written as the only int of a Parcel and read back as a BluetoothClass;
     * setDataPosition(0) rewinds so createFromParcel reads that int. The default 524 is the class
     * these tests see counted, unlike COMPUTER_LAPTOP.
     */
    private fun Activity.found(address: String, rssi: Short?, deviceClass: Int = 524) {
        val parcel = Parcel.obtain()
        parcel.writeInt(deviceClass)
        parcel.setDataPosition(0)
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
        val intent = Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        // A null rssi leaves the extra out, for the missing-RSSI case.
        if (rssi != null) intent.putExtra(BluetoothDevice.EXTRA_RSSI, rssi)
        sendBroadcast(intent)
        advance(0)
    }

    private fun Activity.discoveryFinished() {
        sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        advance(0)
    }

    private fun Activity.count() = findViewById<Button>(R.id.btnBreachCount).text.toString()

    @Test
    fun discoveryStartsAtOnceAndEveryTenSeconds() {
        openBreachActivity()
        assertTrue(adapter.isDiscovering)
        // From launch, 9 s bring no new round, and one more second, 10 s in all, does.
        assertFalse(nextDiscoveryStartsIn(9))
        assertTrue(nextDiscoveryStartsIn(1))
    }

    @Test
    fun aPhoneCloserThanOneMeterIsCountedWithAnAlert() {
        val activity = openBreachActivity()
        // RSSI -53 is counted while -65 in the next test is not, so the cut lies between them; a
        // counted device also vibrates for 1000 ms and starts the sound.
        activity.found("00:11:22:33:44:01", -53)
        assertEquals("1", activity.count())
        assertEquals(1000, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)
        assertTrue(ReflectionHelpers.getField<MediaPlayer>(activity, "mediaPlayer").isPlaying)
        // A different address raises the count again, to 2.
        activity.found("00:11:22:33:44:02", -53)
        assertEquals("2", activity.count())
    }

    @Test
    fun farDevicesOtherClassesAndMissingRssiAreNotCounted() {
        val activity = openBreachActivity()
        activity.found("00:11:22:33:44:01", -65)
        activity.found("00:11:22:33:44:02", -53, BluetoothClass.Device.COMPUTER_LAPTOP)
        activity.found("00:11:22:33:44:03", null)
        assertEquals("0", activity.count())
        assertFalse(shadowOf(activity.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun onlyARoundThatFoundNothingSaysSo() {
        val activity = openBreachActivity()
        // The far device is not counted but still keeps this round from being empty, so its end
        // shows no toast; the next round, 10 s later, finds nothing and toasts.
        activity.found("00:11:22:33:44:01", -65)
        activity.discoveryFinished()
        assertEquals(0, ShadowToast.shownToastCount())
        advance(10)
        activity.discoveryFinished()
        assertEquals("No Devices Found.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bluetoothOffIsAskedOnUntilEnabled() {
        val activity = openBreachActivity(bluetoothOn = false)
        val shadow = shadowOf(activity)
        // Drains the queue of intents started for a result, counting enable requests; each call
        // sees only the requests made since the previous one.
        fun enableRequests() = generateSequence { shadow.nextStartedActivityForResult?.intent }
            .count { it.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }
        assertEquals(1, enableRequests())
        // After a cancel exactly one new enable request appears, so the activity asks again.
        shadow.callOnActivityResult(1, Activity.RESULT_CANCELED, null)
        assertEquals(1, enableRequests())
    }

    /**
     * Checks the latest alert dialog's message before clicking, and returns the activity so a
     * finishing check can chain on it.
     */
    private fun BreachActivity.answer(message: Int, button: Int): BreachActivity {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(getString(message), shadowOf(dialog).message)
        dialog.getButton(button).performClick()
        advance(0)
        return this
    }

    @Test
    fun backAsksBeforeLeavingAndCancelKeepsScanning() {
        val activity = openBreachActivity()
        activity.onBackPressed()
        activity.answer(R.string.alr_msg_back_press, AlertDialog.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        // After the cancel, discovery still restarts 10 s later.
        assertTrue(nextDiscoveryStartsIn(10))
        activity.onBackPressed()
        assertTrue(activity.answer(R.string.alr_msg_back_press, AlertDialog.BUTTON_POSITIVE).isFinishing)
    }

    @Test
    fun theTimerNoticeLeavesOnCancelAndStaysOnProceed() {
        val activity = openBreachActivity()
        // Proceed (positive) keeps the activity open; cancel (negative) finishes it.
        activity.onTimerFinish(false, true)
        assertFalse(activity.answer(R.string.alr_msg, AlertDialog.BUTTON_POSITIVE).isFinishing)
        activity.onTimerFinish(false, true)
        assertTrue(activity.answer(R.string.alr_msg, AlertDialog.BUTTON_NEGATIVE).isFinishing)
    }
}
