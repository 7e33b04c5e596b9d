/*
 * Calls the UI helpers directly, without a stop screen: AssetPresenter's bitmap loading,
 * JuxtaposeSliderView's touch-to-progress mapping, DraggableViewTouchListener's drag gesture and
 * VideoSubtitles' parsing of SRT-style text. Views are built on the Robolectric application, and
 * MotionEvents are synthesized with event(). The presenter tests need loadTours first, since
 * assets are looked up in the loaded museum tour.
 */
package com.aldenor.orpheodroidui

import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.presenters.AssetPresenter
import com.aldenor.orpheodroidui.stop.juxtapose.JuxtaposeSliderView
import com.aldenor.orpheodroidui.stop.quizz.DraggableViewTouchListener
import com.aldenor.orpheodroidui.stop.video360.VideoSubtitles

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {

    /**
     * Looks up an asset of the first tour ref, the museum; it needs loadTours to have run.
     */
    private fun asset(id: String) = TourMLManager.getInstance().currentApplication!!.tourRefList[0].tour.assets.first { it.id == id }

    @Test
    fun assetPresenterLoadsAnAssetAsABitmapAndIntoAView() {
        loadTours()
        var loaded: Bitmap? = null
        // The bitmap arrives through the handler, so the width is read only after waitFor; the
        // sample "before" image is 8 pixels wide.
        AssetPresenter.loadBitmap(app().dataPersistence, app(), asset("before"), object : AssetPresenter.BitmapHandler {
            override fun onBitmapLoaded(bitmap: Bitmap) {
                loaded = bitmap
            }
        })
        waitFor { loaded != null }
        assertEquals(8, loaded!!.width)

        val view = ImageView(app())
        // The argument order differs from loadBitmap: the context comes before the persistence
        // here.
        AssetPresenter.loadBitmapInto(app(), app().dataPersistence, asset("after"), view)
        waitFor { view.drawable != null }
    }

    @Test
    fun assetPresenterCallsNothingForASourceNotStored() {
        loadTours()
        // This overload takes a source URI that no download in this test has stored, so any call
        // to the handler fails the test.
        AssetPresenter.loadBitmap(app().dataPersistence, app(), "file:src/test/resources/sample/before.png", object : AssetPresenter.BitmapHandler {
            override fun onBitmapLoaded(bitmap: Bitmap) = fail()
        })
    }

    /**
     * MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState.
     */
    private fun event(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)

    @Test
    fun sliderFollowsTheTouchWithinItsBounds() {
        val slider = JuxtaposeSliderView(app())
        // Laid out at 300 by 200, so horizontal touches map against 300 pixels and vertical ones
        // against 200.
        slider.layout(0, 0, 300, 200)
        val changes = mutableListOf<Int>()
        slider.onProgressChangeListener = { changes += it }
        slider.max = 80
        slider.onTouchEvent(event(MotionEvent.ACTION_DOWN, 150f, 10f))
        slider.onTouchEvent(event(MotionEvent.ACTION_MOVE, 151f, 10f))
        slider.onTouchEvent(event(MotionEvent.ACTION_MOVE, 299f, 10f))
        slider.orientation = JuxtaposeSliderView.Orientation.Vertical
        slider.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0f, 50f))
        // x=150 of 300 gives 50. x=151 still comes to 50, so no second change is reported. x=299
        // is held at max 80. After the switch to vertical, y=50 of 200 gives 25.
        assertEquals(listOf(50, 80, 25), changes)

        slider.min = 90
        // A min above max is brought down to max.
        assertEquals(80, slider.min)
    }

    @Test
    fun draggingStartsOnAVerticalMoveAndDropsOnUp() {
        val listener = DraggableViewTouchListener()
        val events = mutableListOf<String>()
        listener.onStartDragListener = { events += "start" }
        listener.onDragListener = { _, _ -> events += "drag" }
        listener.onDropListener = { _, _ -> events += "drop" }
        val view = View(app())
        assertTrue(listener.onTouch(view, event(MotionEvent.ACTION_DOWN, 0f, 0f)))
        // Movement from (0,0) to (2,20) is mostly vertical; this single move both starts the drag
        // and reports the first drag.
        assertTrue(listener.onTouch(view, event(MotionEvent.ACTION_MOVE, 2f, 20f)))
        // Once the drag has started, a mostly horizontal move is still reported as a drag.
        assertTrue(listener.onTouch(view, event(MotionEvent.ACTION_MOVE, 50f, 22f)))
        assertTrue(listener.onTouch(view, event(MotionEvent.ACTION_UP, 50f, 22f)))
        assertEquals(listOf("start", "drag", "drag", "drop"), events)

        listener.onTouch(view, event(MotionEvent.ACTION_DOWN, 0f, 0f))
        // A fresh mostly horizontal move, (30,5), starts no drag: onTouch returns false and adds
        // no event.
        assertFalse(listener.onTouch(view, event(MotionEvent.ACTION_MOVE, 30f, 5f)))
        assertEquals(4, events.size)
    }

    @Test
    fun subtitlesFindTheGroupShownAtATime() {
        // Blocks are split on blank lines. The third block's start time cannot be parsed, and the
        // fourth has no numeric index.
        val subtitles = VideoSubtitles("1\n00:00:01,000 --> 00:00:04,500\nHello\n\n" +
                "2\n00:00:03,000 --> 00:00:06,000\nTwo\nlines\n\n" +
                "3\nbad --> 00:00:07,000\nBroken\n\n" +
                "no index\n01:00:00,000 --> 01:00:01,000\nDropped\n")
        // The block whose index is not a number is dropped.
        assertEquals(listOf(1, 2, 3), subtitles.groups.map { it.index })
        assertEquals("Hello", subtitles.search(2.0)?.text)
        // At 4.0 s both the 1–4.5 s and 3–6 s groups cover the time; the earlier group wins.
        assertEquals("Hello", subtitles.search(4.0)?.text)
        assertEquals("Two\nlines", subtitles.search(5.0)?.text)
        // An unparsable start time becomes 0.0 rather than dropping the group.
        assertEquals(0.0, subtitles.groups[2].start, 0.0)
        // 3600.5 s falls only in the dropped block's range, so nothing is found.
        assertNull(subtitles.search(3600.5))
        // 1×3600 + 2×60 + 3 + 0.500 = 3723.5 seconds.
        assertEquals(3723.5, VideoSubtitles.Group.parseDuration("01:02:03,500"), 0.0)
    }
}
