/*
 * Drives the app's start as a device would. It plants the battery broadcast the screens read, then
 * builds whatever activity the launcher intent names. It lets three seconds of main-looper time
 * pass so the splash can hand over, then builds the activity the splash started and prints every
 * visible button on it. Nothing is asserted; the printed lines are the result.
 */
package com.dalnelix.givemespace

import android.app.Activity
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, with Robolectric as the phone: the system's sticky battery broadcast, the launcher's
 * intent, then the screen that the splash opens. Run it with `mvn -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Level 80 of scale 100 is 80 %, well above the 15.5 % that StartTrackingActivityTest
        // shows to open the normal layout.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val splash = Robolectric.buildActivity(Class.forName(launch!!.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        println("Launched: ${splash.javaClass.simpleName}")
        // idleFor moves the main looper's clock, so posts delayed up to three seconds, such as the
        // splash's hand-over, run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val next = shadowOf(app).nextStartedActivity
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        println("In front: ${screen.javaClass.simpleName}")
        printButtons(screen.window.decorView)
    }

    /**
     * Walks the view tree depth first; isShown is false when the view or any ancestor is hidden,
     * so buttons inside hidden layouts are skipped.
     */
    private fun printButtons(view: View) {
        if (view is Button && view.isShown) println("Button: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printButtons(view.getChildAt(i))
    }
}
