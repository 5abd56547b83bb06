/*
 * Checks that the splash screen starts the tracking screen exactly at three seconds. At 2999 ms of
 * main-looper time no activity has started, and one more millisecond brings the start of
 * StartTrackingActivity.
 */
package com.dalnelix.givemespace.ui

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun opensStartTrackingAfterThreeSecondsAndNotBefore() {
        // Only create() runs, so the three seconds count from onCreate.
        Robolectric.buildActivity(SplashActivity::class.java).create()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999))
        assertNull(app.nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(StartTrackingActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }
}
