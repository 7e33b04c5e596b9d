/*
 * Base for screens that have a drawer of stops and the app's own action bar. onCreate hands the
 * current application to the subclass's initActivity, which must call initNavigationView so that
 * actionBar exists before updateBackButtonVisibility reads the lateinit property. The drawer lists
 * the titles of the current tour's stops, and choosing one opens that stop through StopFactory.
 * setupScoreAction shows the score button from the tour's scenario property.
 */
package com.aldenor.orpheodroidui.navigation

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.extended.Application
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.scenarios.ScenarioManager
import com.aldenor.orpheodroidui.stop.StopFactory

/**
 * A screen with the app's action bar and a drawer that lists the stops of the current tour.
 */
abstract class NavigationViewActivity : AppCompatActivity() {

    /**
     * The app's own action bar, named apart from the platform's getActionBar().
     */
    @get:JvmName("getNavigationActionBar")
    lateinit var actionBar: NavigationActionBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before updateBackButtonVisibility, so the subclass builds its views and actionBar
        // here.
        initActivity(TourMLManager.getInstance().currentApplication, savedInstanceState)
        if (shouldLockScreenToPortrait()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        updateBackButtonVisibility()
    }

    protected abstract fun initActivity(application: Application?, savedInstanceState: Bundle?)

    /**
     * Read from a boolean resource, so the build or resource configuration decides, unless a
     * subclass overrides it.
     */
    protected open fun shouldLockScreenToPortrait() = resources.getBoolean(R.bool.lock_screen_to_portrait)

    protected open fun updateBackButtonVisibility() {
        // By default back shows and close hides; subclasses override this for other combinations.
        actionBar.displayBack(true)
        actionBar.displayClose(false)
    }

    protected fun initNavigationView(navigationViewId: Int, drawerLayoutId: Int) {
        val drawerLayout = findViewById<DrawerLayout>(drawerLayoutId)
        val navigationView = findViewById<ListView>(navigationViewId)
        // The stop list is captured once, and it is empty with no current tour; a later change of
        // currentTour is only picked up by calling this again.
        val stops = TourMLManager.getInstance().currentTour?.stops ?: emptyList()
        navigationView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, stops.map { it.title })
        navigationView.setOnItemClickListener { _, _, position, _ ->
            drawerLayout.closeDrawers()
            // position indexes the same list the adapter was built from, so a click opens the
            // matching stop.
            startActivity(StopFactory.stopActivityIntent(this, stops[position], null))
        }
        findViewById<View>(R.id.action_bar_menu).setOnClickListener { drawerLayout.openDrawer(navigationView) }
        // Built last because NavigationActionBar finds its views when it is constructed, so the
        // layout holding them must already be set.
        actionBar = NavigationActionBar()
    }

    /**
     * Shows the score only in a scenario tour.
     */
    protected fun setupScoreAction() {
        actionBar.displayScore(ScenarioManager.isScenario(TourMLManager.getInstance().currentTour))
    }

    inner class NavigationActionBar {
        /**
         * The layout must contain all three action bar ids, since these properties are non-null
         * Views.
         */
        private val back: View = findViewById(R.id.action_bar_back)
        private val close: View = findViewById(R.id.action_bar_close)
        private val score: View = findViewById(R.id.action_bar_score)

        init {
            // Back goes through the activity's back handling, while close finishes the screen
            // outright.
            back.setOnClickListener { onBackPressed() }
            close.setOnClickListener { finish() }
        }

        fun displayBack(display: Boolean) = display(back, display)

        fun displayClose(display: Boolean) = display(close, display)

        fun displayScore(display: Boolean) = display(score, display)

        private fun display(view: View, display: Boolean) {
            // GONE rather than INVISIBLE, so hidden buttons take no space in the bar.
            view.visibility = if (display) View.VISIBLE else View.GONE
        }
    }
}
