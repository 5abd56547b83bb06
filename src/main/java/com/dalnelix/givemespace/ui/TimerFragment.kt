/*
 * Runs a 30-minute countdown shown as minutes and seconds, with a spinner that can extend the
 * remaining time by 5 or 10 minutes. The host activity must implement OnTimerFinishListener, which
 * onAttach enforces. The listener is told once around 10 seconds before the end (when the warning
 * tone starts) and again when the timer finishes. Each tick stores the remaining time in
 * mMillisUntilFinished. An extension cancels the timer and replaces countDownTimer with a new one
 * that starts from that value plus the chosen amount.
 */
package com.dalnelix.givemespace.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalnelix.givemespace.R
import com.dalnelix.givemespace.TimerBLE
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class TimerFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Updated on every tick and used as the base when the time is extended.
     */
    private var mMillisUntilFinished: Long = 0
    private var mTimerFinishListener: OnTimerFinishListener? = null
    private lateinit var spinnerTimeExtend: Spinner
    /**
     * Not assigned in the shown code, so onDestroy checks isInitialized first, because reading an
     * unassigned lateinit throws.
     */
    private lateinit var mHandler: Handler
    private lateinit var countDownTimer: CountDownTimer
    private lateinit var timeMinutes: TextView
    private lateinit var timeSeconds: TextView
    private lateinit var mNewSectionLayout: LinearLayout
    private lateinit var toneGen1: ToneGenerator

    interface OnTimerFinishListener {
        /**
         * The warning tick passes (false, false) and onFinish passes (true, false).
         */
        fun onTimerFinish(isTimerFinished: Boolean, isNotification: Boolean)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments is null when the fragment is created without newInstance, so both params stay
        // null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A new generator is made each time the view is created.
        toneGen1 = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_blank, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 1,800,000 ms is 30 minutes. start() only posts the first tick to the main looper, so the
        // views below are found before onTick touches them.
        startCountDownTimer(1800000L)
        spinnerTimeExtend = view.findViewById(R.id.time_extend)
        timeMinutes = view.findViewById(R.id.textTimeMinutes)
        timeSeconds = view.findViewById(R.id.timeSeconds)
        mNewSectionLayout = view.findViewById(R.id.newSectionLayout)

        var listTimer :ArrayList<TimerBLE> = ArrayList()
            // The zero entry is the default first item; the spinner reports it when first set up,
            // and the zero check below ignores it.
            listTimer.add(TimerBLE("Extended Time",0L))
            listTimer.add(TimerBLE("05 Minutes",300000L))
            listTimer.add(TimerBLE("10 Minutes",600000L))

        // Null when the fragment has no context, which leaves the spinner without items.
        var adapter :ArrayAdapter<TimerBLE>? = context?.let {
            ArrayAdapter<TimerBLE>(it,
                android.R.layout.simple_spinner_dropdown_item,listTimer)
        }

        spinnerTimeExtend.adapter = adapter
        spinnerTimeExtend.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (parent != null) {
                    var selectedTime : TimerBLE = parent.selectedItem as TimerBLE
                    var timeInMillis = selectedTime.timeInMillis
                    // Extend the running timer by the chosen amount
                    if (timeInMillis != 0L) {
                        countDownTimer.cancel()
                        // For example, 120,000 ms left plus the 300,000 ms item restarts at
                        // 420,000 ms (07:00). Because hiding the spinner allows only one
                        // extension, this also stops a warning tone and resets the red seconds
                        // colour.
                        startCountDownTimer(mMillisUntilFinished + timeInMillis)
                        spinnerTimeExtend.visibility = View.GONE
                        toneGen1.stopTone()
                        timeSeconds.setTextColor(Color.BLACK);
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        requireView().findViewById<TextView>(R.id.startNewSectionBtn).setOnClickListener {
                // Opens another BreachActivity without finishing the host, so the current
                // countdown keeps running.
                startActivity(Intent(activity, BreachActivity::class.java))
            }
    }

    private fun startCountDownTimer(time:Long) {
            // Ticks every 1000 ms; the new timer replaces the old one, so callers must cancel the
            // previous timer first, as the spinner handler does.
            countDownTimer =  object : CountDownTimer(time, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                try {
                    // Shows minutes within the hour, e.g. 3,900,000 ms is 65 minutes minus 60,
                    // giving "05", so whole hours are dropped. Seconds work the same way, e.g.
                    // 125,000 ms gives 125 - 120 = "05".
                    timeMinutes.text = String.format(
                        "%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))
                    )

                    timeSeconds.text = String.format(
                        "%02d",
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                    )
                } catch (ae: Exception) {
                    ae.printStackTrace()
                }
                mMillisUntilFinished = millisUntilFinished
                // Warn during the last seconds before the timer runs out
                if (10000 <= millisUntilFinished && 11000 >= millisUntilFinished) {
                    mTimerFinishListener?.onTimerFinish(false, false)
                    toneGen1.startTone(ToneGenerator.TONE_SUP_CONGESTION)
                    timeSeconds.setTextColor(Color.parseColor("#FF1E46"))
                }
            }

            override fun onFinish() {
                mTimerFinishListener?.onTimerFinish(true, false)
                try {
                    toneGen1.stopTone()
                    timeSeconds.setTextColor(Color.BLACK)
                    mNewSectionLayout.visibility = View.GONE
                    // requireView throws if the view is already gone, and the catch below absorbs
                    // it.
                    val sectionOverLayout  =  requireView().findViewById<LinearLayout>(R.id.layout_section_over)
                        sectionOverLayout.visibility =  View.VISIBLE

                } catch (ae: Exception) {
                    ae.printStackTrace()
                }

             }
            }.start()


    }

    override fun onDestroy() {
        // Stops further ticks, which would otherwise keep writing to the views and the tone
        // generator.
        countDownTimer.cancel()
        // Releasing the generator also silences a warning tone that is still playing.
        toneGen1.release()
        if (::mHandler.isInitialized) {
            mHandler.removeCallbacksAndMessages(null)
        }
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that timer callbacks after detach reach no listener, since both calls use ?.
        mTimerFinishListener = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement the interface throws at once.
        if (context is OnTimerFinishListener) {
            mTimerFinishListener = context
        } else {
            throw RuntimeException(
                context.toString()
                        + " must implement OnFragmentInteractionListener"
            )
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            TimerFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
