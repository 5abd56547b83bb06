/*
 * Checks the battery level, makes sure Bluetooth and location permissions are held, and gets the
 * device made discoverable before tracking can begin. onCreate calls discoverable(), which either
 * sets isDiscoverable straight away or starts the system discoverable request under
 * REQUEST_CODE_ACTIVITY. onActivityResult then sets isDiscoverable from the result code. The start
 * button shows the full-screen dialog only once isDiscoverable is true. The dialog's OK button
 * starts BreachActivity under the same request code, so its result also passes through
 * onActivityResult.
 */
package com.dalnelix.givemespace.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dalnelix.givemespace.R
import kotlinx.android.synthetic.main.activity_start_tracking.*

class StartTrackingActivity : AppCompatActivity() {
    // Gates the start button: it becomes true when the scan mode is already discoverable, or when
    // a launched activity returns anything other than RESULT_CANCELED.
    private var isDiscoverable = false
    var bluetoothAdapter: BluetoothAdapter? = null

    companion object {
        /**
         * Shared by the discoverable request and the BreachActivity launch, and onActivityResult
         * does not check requestCode.
         */
        const val REQUEST_CODE_ACTIVITY = 35
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_start_tracking)


        // Null when the device has no Bluetooth; discoverable() then throws at its !! and shows
        // the "not supporting" toast.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()


        discoverable()
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // A null receiver registers nothing and only returns the last sticky battery intent.
        val batteryStatus: Intent? = registerReceiver(null, ifilter)
        val level: Int = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // level is multiplied as an Int before the Float division, e.g. level 12, scale 100 gives
        // 1200 / 100f = 12.0, which shows the warning.
        val batteryPct: Float = level * 100 / scale.toFloat()



        // Show the low battery warning instead of the normal screen
        if (batteryPct <= 15.0) {
            normalLayout.visibility = View.GONE
            battery_low_layout.visibility = View.VISIBLE
        }

        // Continue only swaps the layouts back and lets the user go on despite low battery.
        btn_continue.setOnClickListener {
            battery_low_layout.visibility = View.GONE
            normalLayout.visibility = View.VISIBLE
        }

        btn_cancel.setOnClickListener {
            // finishAffinity needs API 16; on older versions this button does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                finishAffinity();
            }
        }



        val PERMS_INITIAL = arrayOf<String>(
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        var result = true
        // Becomes false if any one permission is missing, and then all four are requested
        // together.
        for (perm in PERMS_INITIAL) result =
            result && ContextCompat.checkSelfPermission(
                this, perm
            ) == PackageManager.PERMISSION_GRANTED

        if (!result) ActivityCompat.requestPermissions(
            this, PERMS_INITIAL, 5
        )


        val screenOnDialogView =
            layoutInflater.inflate(R.layout.activity_screen_on, null)

        val screenOnDialog =
            Dialog(
                this,
                android.R.style.Theme_Material_Light_NoActionBar_Fullscreen
            )

        screenOnDialog.setContentView(screenOnDialogView)

        // Until discoverability is confirmed, each tap asks again instead of showing the dialog.
        btnStartTracking.setOnClickListener {
            if (isDiscoverable) {
                screenOnDialog.show()
            } else {
                discoverable()
            }
        }


        screenOnDialogView.findViewById<Button>(R.id.button_okey)
            .setOnClickListener {
                btnStartTracking.setBackgroundResource(R.drawable.button_start_tracking)
                startActivityForResult(Intent(this, BreachActivity::class.java), REQUEST_CODE_ACTIVITY)
            }

    }





    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The false is assigned after discoverable() runs, so after a cancel isDiscoverable ends
        // false even if discoverable() had just found the device already visible. The next tap on
        // the start button calls discoverable() again and sets it true.
        isDiscoverable = if (resultCode == Activity.RESULT_CANCELED) {
            discoverable()
            false
        } else {
            true
        }
        btnStartTracking.setBackgroundResource(R.drawable.button_track)
    }


    private fun discoverable() {
        try {
            // Only prompts when the scan mode is not connectable-and-discoverable; the extra asks
            // for 3600 seconds (one hour) of visibility.
            if (bluetoothAdapter?.scanMode!! != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                val getVisible = Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                getVisible.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 3600)
                startActivityForResult(
                    getVisible,
                    REQUEST_CODE_ACTIVITY
                )
                Toast.makeText(applicationContext, "Making Device Discoverable", Toast.LENGTH_SHORT)
                    .show()
            } else {
                isDiscoverable = true
            }
        } catch (ex: Exception) {
            // Any exception, including the null adapter, is logged and reported with a toast, and
            // isDiscoverable stays unchanged.
            ex.printStackTrace()
            Toast.makeText(applicationContext, "Bluetooth not supporting", Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun onBackPressed() {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN -> {
                finishAffinity();
            }
            else -> {
                // Fallback for versions before API 16, where finishAffinity is unavailable.
                System.exit(1)
            }
        }
    }
}
