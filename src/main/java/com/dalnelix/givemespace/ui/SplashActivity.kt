/*
 * Shows the splash layout for 3 seconds, then opens StartTrackingActivity, unless it is finishing
 * or already destroyed.
 */
package com.dalnelix.givemespace.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import com.dalnelix.givemespace.R

class SplashActivity : AppCompatActivity() {

    private var mDelayHandler: Handler? = null
    private val SPLASH_DELAY: Long = 3000 //3 seconds
    private val mRunnable: Runnable = Runnable {
        // Skips the launch if the activity is finishing when the delay ends. This activity is not
        // finished afterwards, so it stays on the back stack.
        if (!isFinishing) {

            val intent = Intent(applicationContext, StartTrackingActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Bound to the creating thread's looper, which is the main thread here.
        mDelayHandler = Handler()

        mDelayHandler!!.postDelayed(mRunnable, SPLASH_DELAY)

    }

    public override fun onDestroy() {

        if (mDelayHandler != null) {
            // Removes the pending launch so leaving early never opens the next screen.
            mDelayHandler!!.removeCallbacks(mRunnable)
        }

        super.onDestroy()
    }
}
