/*
 * Tests the session countdown that TimerFragment runs on the BreachActivity screen, by moving the
 * main-looper clock. The display starts at 30:00, and a tone with red seconds marks eleven seconds
 * left. The spinner can add time once, and at zero the session-over layout replaces the scanning
 * one and discovery stops. The last test shows that the fragment refuses a host that does not
 * implement its listener.
 */
package com.dalnelix.givemespace.ui

import android.graphics.Color
import android.media.ToneGenerator
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dalnelix.givemespace.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class TimerFragmentTest {
    /**
     * Joins the minutes and seconds views into the shown "MM:SS" text.
     */
    private fun BreachActivity.time() =
        findViewById<TextView>(R.id.textTimeMinutes).text.toString() + ":" + findViewById<TextView>(R.id.timeSeconds).text

    private fun BreachActivity.secondsColor() = findViewById<TextView>(R.id.timeSeconds).currentTextColor

    private fun BreachActivity.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun countsDownFromThirtyMinutes() {
        // Only created, so that no frame moves the clock before the first tick.
        val activity = Robolectric.buildActivity(BreachActivity::class.java).create().get()
        advance(0)
        assertEquals("30:00", activity.time())
        // 61 s after 30:00 shows 28:59.
        advance(61)
        assertEquals("28:59", activity.time())
    }

    @Test
    fun warnsWithElevenToTenSecondsLeft() {
        val activity = openBreachActivity()
        // After 1788 s, 12 s are left and no tone has played; one second more, 11 s left, plays
        // TONE_SUP_CONGESTION and turns the seconds red, with no alert dialog yet.
        advance(1788)
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size)
        advance(1)
        assertEquals(ToneGenerator.TONE_SUP_CONGESTION, ShadowToneGenerator.getPlayedTones()[0].type())
        assertEquals(Color.parseColor("#FF1E46"), activity.secondsColor())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun extendingAddsTheChosenTimeOnce() {
        val activity = openBreachActivity()
        // The spinner starts on "Extended Time", which changes nothing.
        assertEquals(View.VISIBLE, activity.visibility(R.id.time_extend))
        advance(1790)
        assertEquals("00:09", activity.time())
        // Item 1 adds five minutes: the 00:09 shown becomes 05:09, the spinner hides and the red
        // seconds turn black again.
        activity.findViewById<Spinner>(R.id.time_extend).setSelection(1)
        advance(0)
        assertEquals("05:09", activity.time())
        assertEquals(View.GONE, activity.visibility(R.id.time_extend))
        assertEquals(Color.BLACK, activity.secondsColor())
        // The old timer no longer runs: it would end the session in 10 s.
        advance(11)
        // 05:09 minus 11 s is 04:58, and no session-over layout has appeared.
        assertEquals("04:58", activity.time())
        assertEquals(View.GONE, activity.visibility(R.id.layout_section_over))
    }

    @Test
    fun atZeroTheSessionIsOverAndANewOneCanStart() {
        val activity = openBreachActivity()
        // At 1800 s the countdown ends: the animation and new-session layout hide and the
        // session-over layout shows. A false nextDiscoveryStartsIn(10) means scanning stopped, and
        // the new-session button starts a fresh BreachActivity.
        advance(1800)
        assertEquals(View.GONE, activity.visibility(R.id.gifImageView))
        assertEquals(View.GONE, activity.visibility(R.id.newSectionLayout))
        assertEquals(View.VISIBLE, activity.visibility(R.id.layout_section_over))
        assertFalse(nextDiscoveryStartsIn(10))
        activity.findViewById<View>(R.id.startNewSectionBtn).performClick()
        assertEquals(BreachActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aHostThatIsNotAListenerIsRefused() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        assertThrows(RuntimeException::class.java) {
            // Attaching the fragment to a plain FragmentActivity makes commitNow throw a
            // RuntimeException.
            host.supportFragmentManager.beginTransaction().add(TimerFragment(), null).commitNow()
        }
    }
}
