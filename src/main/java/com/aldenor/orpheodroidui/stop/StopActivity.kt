package com.aldenor.orpheodroidui.stop

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidmodel.tourml.extended.Application
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.managers.VisioguideManager
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity
import com.aldenor.orpheodroidui.scenarios.ScenarioManager

/**
 * This class describes a basic stop content.
 */
open class StopActivity : NavigationViewActivity(), IStopActivity {

    /**
     * Stop model.
     */
    protected var stop: Stop? = null
    /**
     * Fragment displayed by this activity.
     */
    protected var stopFragment: StopFragment? = null
    /**
     * Contains true if this stop is an introduction stop.
     */
    protected var isIntro: Boolean = false
    /**
     * Related tour.
     */
    protected var tour: Tour? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be applied before super.onCreate, because the views it styles are
        // created from that point on.
        if (intent.hasExtra(EXTRA_ACTIVITY_THEME)) {
            setTheme(intent.extras!!.getInt(EXTRA_ACTIVITY_THEME))
        }
        super.onCreate(savedInstanceState)
    }

    override fun initActivity(application: Application?, savedInstanceState: Bundle?) {
        setContentView(R.layout.stop_base)
        initNavigationView(R.id.navigation_view, R.id.drawer_layout)

        // Check the stop ID
        val stopId = intent.extras?.getString("ARG_STOP_ID") ?: ""
        // Returning here skips the receiver registration at the end, so onDestroy has to tolerate
        // unregistering a receiver that was never added.
        if (stopId.isEmpty()) {
            // Nothing to display
            return
        }

        isIntro = intent.getBooleanExtra(EXTRA_STOP_IS_INTRO, false)
        setupScoreAction()

        // Load the stop
        tour = TourMLManager.getInstance().currentTour
        stop = TourMLManager.getInstance().getStopById(tour, stopId)

        // Create a fragment
        if (savedInstanceState == null) {
            stopFragment = instantiateContentFragment()

            val extras = intent.extras
            if (extras != null) {
                // Extras are merged only into an arguments bundle the fragment already has; a
                // fragment without arguments receives none.
                stopFragment?.arguments?.putAll(extras)
            }

            if (stopFragment != null) {
                // commitNow attaches the fragment synchronously, so the chaining and orientation
                // calls below already see it in place.
                supportFragmentManager.beginTransaction().replace(R.id.stop_content, stopFragment!!).commitNow()
            }

            setupChainingButton()

            requestedOrientation = stopFragment?.preferredScreenOrientation() ?: ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            // On recreation the fragment manager has already restored the fragment
            stopFragment = supportFragmentManager.findFragmentById(R.id.stop_content) as StopFragment?
            setupChainingButton()
        }

        // Pause audio (if required)
        val pauseAudio = intent.extras?.getBoolean(EXTRA_STOP_PAUSE_AUDIO, true) ?: false
        if (pauseAudio) {
            // Without BROADCAST_EXTRA_STOP_ID this pause applies to every registered stop.
            val localIntent = Intent(BROADCAST_ACTION_STOP)
            localIntent.putExtra(BROADCAST_ACTION_STOP_PAUSE, true)
            sendBroadcast(localIntent)
        }

        registerReceiver(receiverStop, IntentFilter(BROADCAST_ACTION_STOP))
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // On a visioguide, closes system dialogs when the window loses focus
        if (VisioguideManager.isVisioguide(this) && this.resources.getBoolean(R.bool.visio_disable_power_button) && !hasFocus) {
            val closeDialog = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
            sendBroadcast(closeDialog)
        }

    }

    /**
     * Updates the visibility of the back button in action bar.
     */
    override fun updateBackButtonVisibility() {
        // Intro and chained stops show a close button instead of back.
        if (isIntro || stopFragment?.isChainedStop() ?: false) {
            actionBar.displayBack(false)
            actionBar.displayClose(true)
        } else {
            super.updateBackButtonVisibility()
        }
    }

    override fun onResume() {
        super.onResume()
        // The current stop is set only while this activity is in the foreground and cleared again
        // in onPause.
        TourMLManager.getInstance().setCurrentStop(stop)
    }

    override fun onPause() {
        super.onPause()
        TourMLManager.getInstance().setCurrentStop(null)
    }

    override fun onDestroy() {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which happens after the early return on an empty stop ID.
            unregisterReceiver(receiverStop)
        } catch (e: IllegalArgumentException) {
            // The receiver was not registered
        }

        stopFragment?.clear()

        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        stopFragment?.clear()
    }

    /**
     *
     * Determines if the screen should be locked in portrait mode.
     * @return false unless the fragment prefers a user or full sensor orientation, otherwise the parent's decision.
     */
    override fun shouldLockScreenToPortrait(): Boolean {
        val preferredScreenOrientation = stopFragment?.preferredScreenOrientation()
        // With no fragment the orientation is null, so this returns false without consulting the
        // parent.
        return (preferredScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER ||
                preferredScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) && super.shouldLockScreenToPortrait()
    }

    /**
     * Listen to KeyDown event.
     * @param keyCode Catched key code.
     * @param event The key event related to the key code.
     * @return true if the keyCode has been handled, false otherwise.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The fragment gets the first chance at every key and can consume it before the activity
        // does.
        if (stopFragment?.onKeyDown(keyCode, event) ?: false) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Creates the fragment for the current stop.
     * @return A new StopFragment.
     */
    protected open fun instantiateContentFragment(): StopFragment {
        // Requires stop to be non-null, so it must run only after the stop lookup in initActivity.
        return StopFactory.stopFragment(this, stop!!, intent.getStringExtra(EXTRA_STOP_TYPE))
    }

    private fun setupChainingButton() {
        val chainingButton = findViewById<Button>(R.id.stop_chaining_next)
        if (chainingButton != null && stopFragment != null) {
            val stopChaining = stopFragment?.getChainingStop()
            if (stopChaining != null) {
                chainingButton.visibility = View.VISIBLE
                // A "chaining_label" property on the stop overrides the next stop's title as the
                // button text.
                val chainingLabel = TourMLManager.getInstance().getProperty(stop, "chaining_label")
                chainingButton.text = chainingLabel ?: stopChaining.title
                ScenarioManager.styleChainingButton(this, tour, stop, chainingButton)

                // OnClick
                chainingButton.setOnClickListener({ stopFragment?.openNextStop() })
            }
        }
    }

    private val receiverStop = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Without a stop ID the broadcast targets every stop; with one, the match ignores
            // case, and a stop that failed to load only matches an empty ID.
            if (intent.hasExtra(BROADCAST_EXTRA_STOP_ID)) {
                val intentStopId = intent.getStringExtra(BROADCAST_EXTRA_STOP_ID)
                val currentStopId = stop?.id ?: ""

                if (!intentStopId.equals(currentStopId, true)) {
                    return
                }
            }
            // The flags are independent, so one intent can resume, pause and finish, applied in
            // that order.
            if (intent.getBooleanExtra(BROADCAST_ACTION_STOP_RESUME, false)) {
                stopFragment?.resume()
            }
            if (intent.getBooleanExtra(BROADCAST_ACTION_STOP_PAUSE, false)) {
                stopFragment?.onPauseStop()
            }
            if (intent.getBooleanExtra(BROADCAST_ACTION_STOP_FINISH, false)) {
                finish()
            }
        }
    }

    companion object {

        // Stop will be finished
        @JvmField
        val BROADCAST_ACTION_STOP_FINISH = "BROADCAST_ACTION_STOP_FINISH"

        // Stop will be paused
        @JvmField
        val BROADCAST_ACTION_STOP_PAUSE = "BROADCAST_ACTION_STOP_PAUSE"

        // Stop will be resumed
        @JvmField
        val BROADCAST_ACTION_STOP_RESUME = "BROADCAST_ACTION_STOP_RESUME"

        // The action mentionned above will only affects the stop that matches the id (if present)
        @JvmField
        val BROADCAST_EXTRA_STOP_ID = "BROADCAST_EXTRA_STOP_ID"

        @JvmField
        val BROADCAST_ACTION_STOP = "BROADCAST_ACTION_STOP"

        @JvmField
        val EXTRA_ACTIVITY_THEME = "EXTRA_ACTIVITY_THEME"

        @JvmField
        val EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE"

        @JvmField
        val EXTRA_STOP_PAUSE_AUDIO = "EXTRA_STOP_PAUSE_AUDIO"

        @JvmField
        val EXTRA_STOP_IS_INTRO = "EXTRA_STOP_IS_INTRO"
    }
}
