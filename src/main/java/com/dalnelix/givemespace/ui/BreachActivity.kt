/*
 * Runs Bluetooth discovery every 10 seconds and alerts with vibration and a sound whenever a
 * smartphone is estimated to be closer than 1 m. onCreate sets up three things: the
 * self-rescheduling scan loop on the main looper, the receiver for found devices and discovery
 * end, and a permission request. The receiver turns each RSSI into a distance, records new close
 * addresses in newDataList and shows their count on a button. The onTimerFinish callback sets
 * mIsTimerFinished, which skips new discovery rounds while the loop keeps ticking. A back press or
 * a notification callback opens an exit dialog, and onDestroy stops the loop, unregisters the
 * receiver and releases the audio objects.
 */
package com.dalnelix.givemespace.ui

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.dalnelix.givemespace.DeviceDetails
import com.dalnelix.givemespace.R

import kotlin.math.pow
import kotlin.system.exitProcess

import pl.droidsonroids.gif.GifImageView

class BreachActivity : FragmentActivity(),
    TimerFragment.OnTimerFinishListener {

    /**
     * Null means the device has no Bluetooth; scanning uses safe calls, so no discovery starts
     * then.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Holds the RSSI of each device found in the current round. The receiver asserts it non-null,
     * so it is assigned before the receiver is registered.
     */
    var btArrayAdapter: ArrayAdapter<Int>? = null
    private lateinit var notificationManagerCompat: NotificationManagerCompat
    private var mediaPlayer: MediaPlayer? = null
    /**
     * One entry per distinct close smartphone address. It is never cleared, so the count
     * accumulates over the activity's lifetime.
     */
    val newDataList:ArrayList<DeviceDetails> = ArrayList()
    lateinit var mHandler: Handler
    /**
     * Set only by onTimerFinish; while true, each loop tick skips clearing and starting discovery.
     */
    var mIsTimerFinished = false


    /**
     * Reference RSSI at 1 m, overwritten with -59 for every found device.
     */
    private var txPower: Double = 0.0

    companion object{
        private const val REQUEST_ENABLE_BT = 1
        private const val TAG = "MainActivity"
    }




    // Create a BroadcastReceiver for ACTION_FOUND.
    private val ActionFoundReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val action: String? = intent.action
            when (action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // Discovery has found a device. Get the BluetoothDevice
                    // object and its info from the Intent.

                    val device: BluetoothDevice =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)!!

                    // A missing RSSI becomes -32768, which gives a ratio of about 1635 and an
                    // infinite distance, so such devices are never counted.
                    val rssi: Short = intent.getShortExtra(
                        BluetoothDevice.EXTRA_RSSI,
                        Short.MIN_VALUE
                    )
                    // Lets the DISCOVERY_FINISHED branch tell whether this round found anything.
                    btArrayAdapter!!.add(rssi.toInt())

                    txPower = -59.0
                    // calculate distance in meter
                    try {
                        // Log-distance model with exponent 2: distance = 10^((txPower - rssi)/20).
                        // For example, rssi -59 gives ratio 0 and 1 m (not counted, since the test
                        // is strict). Rssi -53 gives -0.3 and about 0.50 m; rssi -65 gives 0.3 and
                        // about 2.0 m.
                        val Ratio = (txPower - rssi) / 20.0
                        try {
                            val distance = 10.0.pow(Ratio)
                            // Only smartphones (class PHONE_SMART) closer than 1 m are counted.
                            // A device seen in several scans is counted once, but alerts each time.
                            if (distance < 1) {
                                if (device.bluetoothClass.deviceClass == BluetoothClass.Device.PHONE_SMART) {
                                    // contains is a linear scan over every recorded address.
                                    if (!contains(newDataList, device.address)) newDataList.add(DeviceDetails(device.address, distance))
                                    playAlert()
                                }
                            }
                            // The button is refreshed for every found device, close or not.
                            val breachCount = findViewById<Button>(R.id.btnBreachCount)
                            breachCount.text = newDataList.size.toString()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()

                    }
                }
                // The adapter is cleared only at the start of the next round, so this count covers
                // just the round that ended.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> if (btArrayAdapter!!.count == 0) {
                    Toast.makeText(applicationContext, "No Devices Found.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private lateinit var toneGen1:ToneGenerator
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Keeps the display on while this activity is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        notificationManagerCompat = NotificationManagerCompat.from(this)
        // MediaPlayer.create can return null, which is why playAlert starts it with a safe call.
        mediaPlayer = MediaPlayer.create(this,R.raw.serious_strike)
        toneGen1 =  ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)

        // If Bluetooth is off, this launches the enable prompt; the answer returns through
        // onActivityResult.
        checkBluetoothState()

        // Register the BroadcastReceiver
        btArrayAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        // Covers both actions the receiver handles. The receiver stays registered until onDestroy.
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        registerReceiver(ActionFoundReceiver, filter) // Don't forget to unregister during onDestroy

        mHandler  = Handler(Looper.getMainLooper())
        // The handler uses the main looper, so runOnUiThread runs its block at once. The block
        // reposts itself every 10000 ms whatever the timer flag says, so only onDestroy ends the
        // loop.
        val scanRunnable = object : Runnable {
            override fun run() {
                Log.e("Scan", "------------NewScan--------------")
                runOnUiThread {
                    if(!mIsTimerFinished) {
                        // Clearing first keeps the discovery-finished check limited to this round.
                        btArrayAdapter?.clear()
                        bluetoothAdapter?.startDiscovery()
                    }

                    mHandler.postDelayed(this, 10000)
                }
            }
        }
        // The first round starts immediately, before the permission check below.
        mHandler.post(scanRunnable)
        //request the permissions if any of them is missing
        val permissions = arrayOf(Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION)
        // Once any permission is missing, the flag stays false, because staying true needs the
        // previous value to be true. Granted, denied, granted gives true, false, false.
        var hasPermission = true
        for (permission in permissions) {
            if (hasPermission && ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true
            } else {
                hasPermission = false
            }
        }

        if (!hasPermission) {
            // Asks for all three permissions together, under request code 5, even if only one is
            // missing.
            ActivityCompat.requestPermissions(this, permissions, 5)
        }

    }

    /**
     * Fires for every sighting of a close smartphone, including ones already recorded.
     */
    private fun playAlert()
    {
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // One second at amplitude 2 on the 1–255 scale; older APIs take only the duration.
            vibrator.vibrate(VibrationEffect.createOneShot(1000,2))
        } else {
            //deprecated in API 26
            vibrator.vibrate(1000)
        }
        mediaPlayer?.start()
    }

    override fun onPause() {
        super.onPause()
    }

        /*----------------------AlertDialog to exit an app on Ok click------------------*/

    private fun appExitAlertDialog(isBackPress:Boolean)
    {
        // Non-cancelable, so the user must pick a button. For a back press, the positive button
        // exits; for the notification case, the negative button exits. The other button only
        // closes the dialog.
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(if(isBackPress) R.string.alr_msg_back_press else R.string.alr_msg))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.alr_msg_proceed),
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.cancel()
                    if(isBackPress)
                    {
                        this.finish()
                        toneGen1.stopTone()
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // Finishes every activity in this task on API 16+; older versions end
                            // the process instead.
                            this.finishAffinity()
                        } else {
                            exitProcess(1)
                        }
                    }
                })
            .setNegativeButton(getString(R.string.alr_msg_cancel),
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.cancel()
                    if(!isBackPress)
                    {
                        this.finish()
                        toneGen1.stopTone()
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            this.finishAffinity()
                        } else {
                            exitProcess(1)
                        }
                    }
                })
        val alert = builder.create()
        alert.setTitle(getString(R.string.alr_title_exit))
        alert.show()
    }
    /**
     * Re-checking after the enable request prompts again if Bluetooth is still off.
     */
    override  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_ENABLE_BT -> // When the request to enable Bluetooth returns
                checkBluetoothState()
        }
    }

    /**
     * Returns true when an entry has this address and false otherwise, including for an empty
     * list.
     */
    fun contains(list: ArrayList<DeviceDetails>, address: String): Boolean {
        for (item in list) {
            if (item.address == address) {
                return true
            }
        }
        return false
    }

    override fun onDestroy() {
        // A null token removes every pending post, so no scan tick runs after teardown.
        mHandler.removeCallbacksAndMessages(null)
        unregisterReceiver(ActionFoundReceiver)
        mediaPlayer?.release()
        // Safe to call only because onCreate always initializes toneGen1 before destruction is
        // possible.
        toneGen1.release()
        super.onDestroy()
    }

    /*--------------Check Bluetooth available and enable it  ------------------------*/
    private fun checkBluetoothState() {

        if (bluetoothAdapter == null) {
            Log.i(TAG, "Bluetooth NOT support")

        } else {
            if (bluetoothAdapter!!.isEnabled) {
               if (bluetoothAdapter!!.isDiscovering) {
                    Log.i(TAG, "Bluetooth is currently in device discovery process.")

                } else {
                    Log.i(TAG, "Bluetooth is Enabled.")
                }
            } else {
                Log.i(TAG, "Bluetooth is NOT Enabled!")
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // Request code 1 routes the result back to onActivityResult's REQUEST_ENABLE_BT
                // branch.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
            }
        }

    }

    /**
     * True stops new discovery rounds and hides the animation. False resumes scanning, and if it
     * came from a notification, opens the exit dialog whose negative button exits.
     */
    override fun onTimerFinish(isTimerFinished:Boolean, isNotification:Boolean) {
        mIsTimerFinished = isTimerFinished
        if(isTimerFinished){
            toneGen1. stopTone()
            val imageView =findViewById<GifImageView>(R.id.gifImageView)
            imageView.visibility = View.GONE
        }else
        {
            if(isNotification)
            {
                appExitAlertDialog(false)
            }
        }
    }

    override fun onBackPressed() {
        // super is not called, so the activity closes only through the dialog.
        appExitAlertDialog(true)
    }



}
