/*
 * Shows a before/after comparison stop with two image views and a slider that sets the size of the
 * "before" container as a share of its parent, so the user can wipe between the two images, with
 * optional audio under a media controller. onViewCreated reads the stop's properties (orientation,
 * initial progress, scaling), starts the asset downloads and binds to TriggeringService. Each
 * downloaded asset is sent by its usage string either to an image view or down the audio path.
 * That path runs loadAudioAsset, then initPlayer, then playAudio, and ends in
 * onMediaPlayerPrepared, which restores the saved position and play state. The player is released
 * on pause-stop, clear and destroy, and onResume creates it again when a file path is known but no
 * controller exists.
 */
package com.aldenor.orpheodroidui.stop.juxtapose

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidui.FontSize
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.StopFactory
import com.aldenor.orpheodroidui.stop.player.MediaController
import com.aldenor.orpheodroidui.stop.player.StopPlayerFragment
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController
import com.aldenor.orpheodroidui.stop.player.controller.MediaPlayerController
import com.aldenor.orpheodroidui.triggering.manager.IInfraredTriggeringManager
import com.aldenor.orpheodroidui.triggering.service.TriggeringService
import com.aldenor.orpheodroidutils.StringFormat

import java.io.File
import java.lang.reflect.InvocationTargetException

/**
 * Implements OnPreparedListener so that MediaPlayerController.prepare can call back into
 * onMediaPlayerPrepared. Implements ServiceConnection to hold the TriggeringService binder, which
 * is used only in onDestroy.
 */
class StopJuxtaposeFragment : StopPlayerFragment(), IMediaPlayerController.OnPreparedListener, ServiceConnection {

    private lateinit var mainContainer: ViewGroup
    private lateinit var containerBefore: ViewGroup
    private lateinit var imgBefore: ImageView
    private lateinit var imgAfter: ImageView
    private lateinit var viewSlider: JuxtaposeSliderView
    private var triggeringBinder: TriggeringService.TriggeringBinder? = null
    /**
     * Chooses whether slider values set the width or the height percentage of the before
     * container, and which divider is shown. It is horizontal until onViewCreated reads the stop
     * property.
     */
    private var sliderOrientation: JuxtaposeSliderView.Orientation = JuxtaposeSliderView.Orientation.Horizontal

    //Player part
    internal var audioFilePath: String? = null
    /**
     * Audio position in milliseconds to seek to once the player is prepared; -1 when nothing has
     * been saved.
     */
    private var previousPosition = -1
    /**
     * Defaults to true, so audio starts by itself on the first preparation; it is restored from
     * the saved state after recreation.
     */
    private var isAudioPlaying = true
    /**
     * False between onPause and the next onResume or onViewCreated. Audio that finishes loading
     * while this is false does not start a player; onResume creates it instead.
     */
    internal var isActivityActive = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle or a missing key falls back to -1 and playing, the same as a fresh
        // start.
        previousPosition = savedInstanceState?.getInt(SAVED_STATE_PREVIOUS_POS, -1) ?: -1
        isAudioPlaying = savedInstanceState?.getBoolean(SAVED_STATE_PLAYING, true) ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.stop_juxtapose, container, false)
        containerBefore = view.findViewById(R.id.stop_juxtapose_layout_before)
        imgBefore = view.findViewById(R.id.stop_juxtapose_img_before)
        imgAfter = view.findViewById(R.id.stop_juxtapose_img_after)
        mainContainer = view.findViewById(R.id.stop_juxtapose_container)
        viewSlider = view.findViewById(R.id.stop_juxtapose_slider)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isActivityActive = true
        // Matches the usage case-insensitively; a null stop or a null asset list counts as no
        // audio, and then no media controller is built.
        val hasAudio = mStop?.assetRefList?.any { "audio_media".equals(it.usage, true) } ?: false
        if (hasAudio) {
            try {
                // The controller class name comes from a string resource, and the class must have
                // a public constructor that takes a Context.
                val clazz = Class.forName(getString(R.string.class_mediacontroller))
                val constructor = clazz.getConstructor(Context::class.java)
                mediaController = constructor.newInstance(view.context) as MediaController

            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: InstantiationException) {
                e.printStackTrace()
            }finally {
                // Runs after any of the caught reflection errors, so a plain MediaController
                // replaces a subclass that could not be built.
                if(mediaController == null){
                    mediaController = MediaController(view.context)
                }
            }

            mediaController.setAnchorView(requireView().findViewById<FrameLayout>(R.id.stop_juxtapose_container_player))
            // Kept hidden until onMediaPlayerPrepared shows it, so the user cannot press play
            // before the audio is ready.
            mediaController.playButton.visibility = View.INVISIBLE
            mediaController.forceKeepDisplaying()
        }

        val description = TourMLManager.getInstance().getProperty(mStop, "audio_description")
        // The description is wrapped as HTML once here; a null property stays null.
        mDescription = formatAudioDescription(description)

        // Only "vertical", in any case, gives a vertical slider; a missing property gives
        // horizontal.
        sliderOrientation = if (TourMLManager.getInstance().getProperty(mStop, PROP_ORIENTATION)
                        .equals("vertical", true)
        ) JuxtaposeSliderView.Orientation.Vertical else JuxtaposeSliderView.Orientation.Horizontal


        viewSlider.onProgressChangeListener = { this.onSliderValueChanged(it) }
        // Slider values are read as percentages in onSliderValueChanged, so at this maximum the
        // before container can reach at most 90/100 of its parent.
        viewSlider.max = SLIDER_MAX
        // Uses 50 when the stop defines no initial progress; the value is not clamped to the
        // slider maximum here.
        val initialPercent = TourMLManager.getInstance().getIntProperty(mStop, PROP_INITIAL_PROGRESS)
                ?: SLIDER_DEFAULT_PROGRESS
        viewSlider.progress = initialPercent
        DownloadManager.getInstance().downloadStopAssets(view.context, mTour, mStop, dataPersistence, object :
                DownloadAssetHandler {
            override fun onDownloadedAsset(downloadAsset: DownloadAsset?) {
                // Routes by the asset's usage; a null asset or usage matches no branch and is
                // ignored.
                when (downloadAsset?.assetRef?.usage) {
                    PROP_IMAGE_AFTER -> loadAssetInView(downloadAsset!!.asset, imgAfter)
                    PROP_IMAGE_BEFORE -> loadAssetInView(downloadAsset!!.asset, imgBefore)
                    "audio_media" -> loadAudioAsset(downloadAsset!!.asset.sourceList[0].uri)
                }

            }
        })
        // Any value other than "fit", in any case, including a missing one, gives center-crop for
        // both images.
        val scaleCrop = !"fit".equals(TourMLManager.getInstance().getProperty(mStop, PROP_IMAGE_SCALING_TYPE), true)
        imgBefore.scaleType = if (scaleCrop) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        imgAfter.scaleType = imgBefore.scaleType

        initViewOrientation(view)

        // The binder arrives later in onServiceConnected; onDestroy unbinds.
        view.context.bindService(Intent(view.context, TriggeringService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        try {
            // Any failure here, such as there being no player yet, is caught and logged, so the
            // keys may be missing and onCreate then falls back to -1 and playing.
            previousPosition = mediaPlayerController.currentPosition.toInt()
            outState.putInt(SAVED_STATE_PREVIOUS_POS, previousPosition)
            outState.putBoolean(SAVED_STATE_PLAYING, mediaPlayerController.isPlaying)

        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        isActivityActive = true
        // The listener removes itself on its first call, so it runs once per resume, after
        // mainContainer has been laid out and has real sizes.
        mainContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mainContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                onScreenSizeChanged(mainContainer.width, mainContainer.height)
            }
        })

        // Restores audio released by onPauseStop, or audio that finished loading while the
        // fragment was inactive.
        if (audioFilePath != null && mediaPlayerController == null) {
            initPlayer(true)
        }

    }

    override fun onPause() {
        super.onPause()
        isActivityActive = false
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mediaPlayerController != null) {
            mediaPlayerController.release()
            mediaPlayerController = null
        }
        if (mediaController != null) {
            mediaController.removeAllViews()
            mediaController = null
        }

        if (ThemeManager.getInstance()
                        .getProperty("visio_infrared_disabled_during_ms_when_quit_a_stop") != null
        ) {
            (triggeringBinder?.getTriggeringManager("MANAGER_TYPE_INFRARED") as? IInfraredTriggeringManager)?.pauseInfraredTriggeringDuring(
                    ThemeManager.getInstance().getProperty("visio_infrared_disabled_during_ms_when_quit_a_stop")!!
            )
        }

        // unbindService throws when the service is not bound, for example when binding failed, so
        // the error is swallowed.
        try {
            mainContainer.context.unbindService(this)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Saves the position before releasing, so the next onMediaPlayerPrepared seeks back to the
     * same point.
     */
    override fun onPauseStop() {
        super.onPauseStop()
        if (mediaPlayerController != null) {
            previousPosition = mediaPlayerController.currentPosition.toInt()
            mediaPlayerController.release()
            mediaPlayerController = null
        }
    }

    /**
     * Stops and releases without saving the position, unlike onPauseStop.
     */
    override fun clear() {
        if (mediaPlayerController != null) {
            mediaPlayerController.stop()
            mediaPlayerController.release()
            mediaPlayerController = null
        }
    }

    /**
     * Starts playback only if it was playing before, seeks to the saved position, then enables and
     * shows the controller.
     */
    override fun onMediaPlayerPrepared() {
        mediaController.progressBar.visibility = View.GONE
        mediaController.playButton.visibility = View.VISIBLE
        if (isAudioPlaying) {
            start()
        }
        seekTo(previousPosition)
        mediaController.isEnabled = true
        showMediaController()
        mediaController.updateStates()
        checkSync()
    }

    override fun preferredScreenOrientation(): Int {
        // Lets the screen rotate; onResume sizes the before image again from the container's new
        // dimensions.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    override fun refresh() { }

    override fun pause() { }

    override fun resume() { }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        triggeringBinder = service as TriggeringService.TriggeringBinder
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        triggeringBinder = null
    }

    /**
     * Turns a percentage into a constraint fraction. For example, 50 gives 0.5 of the parent's
     * width when horizontal or of its height when vertical. Assigning the params again makes the
     * layout apply the change.
     */
    private fun onSliderValueChanged(value: Int) {
        val layoutParams: ConstraintLayout.LayoutParams? = containerBefore.layoutParams as? ConstraintLayout.LayoutParams
        if (sliderOrientation == JuxtaposeSliderView.Orientation.Horizontal) {
            layoutParams?.matchConstraintPercentWidth = value / 100F
        } else {
            layoutParams?.matchConstraintPercentHeight = value / 100F
        }
        containerBefore.layoutParams = layoutParams
    }

    /**
     * The before image is fixed to the full container size rather than to its own container's
     * size, so changing the container's percentage does not rescale the image.
     */
    private fun onScreenSizeChanged(width: Int, height: Int) {
        imgBefore.layoutParams.width = width
        imgBefore.layoutParams.height = height
        imgBefore.requestLayout()
    }

    private fun loadAssetInView(asset: Asset, imageView: ImageView) {
        // Uses only the first source; an asset without sources leaves the view empty.
        val imgUri = asset.sourceList?.firstOrNull()?.uri ?: return
        dataPersistence?.getSourceByUri(imgUri, object : PersistenceHandler {
            override fun onSuccessLoadSource(source: SourceDB) {
                // Shows the locally stored image file once it is known
                val filePath = source.filePath ?: return
                // The persistence callback may arrive off the main thread, so the view is updated
                // on the UI thread; the activity being gone skips the update.
                activity?.runOnUiThread { imageView.setImageURI(Uri.fromFile(File(filePath))) }
            }

            override fun onFailure(error: Throwable) {
            }
        })
    }

    private fun initViewOrientation(view: View) {
        // A vertical slider shows the horizontal divider and a horizontal one shows the vertical
        // divider.
        if (sliderOrientation == JuxtaposeSliderView.Orientation.Vertical) {
            val divider = view.findViewById<ViewGroup>(R.id.stop_juxtapose_horizontal_divider)
            divider.visibility = View.VISIBLE
        } else {
            val divider = view.findViewById<ViewGroup>(R.id.stop_juxtapose_vertical_divider)
            divider.visibility = View.VISIBLE
        }

        viewSlider.orientation = sliderOrientation
    }

    private fun loadAudioAsset(audioUri: String) {
        dataPersistence?.getSourceByUri(audioUri, object : PersistenceHandler {
            // Stores the path even while inactive, so that onResume can start the player later.
            override fun onSuccessLoadSource(source: SourceDB) {
                audioFilePath = source.filePath
                activity?.runOnUiThread {
                    if (isActivityActive) {
                        initPlayer(true)
                    }
                }
            }

            override fun onFailure(exception: Throwable) {
                // On failure a player is still created, but without audio it only hides the
                // progress bar.
                initPlayer(false)
            }
        })
    }

    /**
     * Depends on mediaController having been built in onViewCreated. It always replaces the player
     * controller and attaches this fragment as the controller's media player.
     */
    internal fun initPlayer(hasAudio: Boolean) {
        mediaPlayerController = MediaPlayerController(null)
        mediaController.setMediaPlayer(this)
        if (!hasAudio) {
            mediaController.progressBar.visibility = View.GONE
            return
        }

        mediaController.setDescriptionListener(View.OnClickListener {
            onAudioDescriptionClicked()
        })
        playAudio()
    }

    private fun playAudio() {
        // A null path does nothing. Otherwise prepare reports back through onMediaPlayerPrepared.
        audioFilePath?.let {
            mediaPlayerController.setDataSource(File(it), null)
            mediaPlayerController.prepare(this@StopJuxtaposeFragment)
            mediaPlayerController.setOnCompletionListener(this)
        }
    }

    private fun formatAudioDescription(description: String?): String? {
        // Embeds the text as HTML using the body1 font size and the web view padding dimension.
        return description?.let { StringFormat.embbedHTMLString(it, FontSize.body1.size.toInt(), resources.getDimensionPixelSize(R.dimen.webviewPadding), context) }
    }

    /**
     * Opens the description as an HTML stop screen. The transcript accessibility flag is set only
     * when the theme enables it.
     */
    private fun onAudioDescriptionClicked() {
        if (!hasDescription()) {
            return
        }
        val mActivity = activity ?: return
        val mStop = mStop ?: return

        var enableTranscriptAccessibility = false

        if (ThemeManager.getInstance()
                        .isProperty("theme_player_enable_transcription_accessibility")
        ) {
            enableTranscriptAccessibility = true
        }


        val intent = StopFactory.stopActivityIntent(mActivity, mStop, "Poi HTML")
        intent.putExtra("ARG_ENABLE_ACCESSIBILITY", enableTranscriptAccessibility)
        intent.putExtra("ARG_HTML", mDescription)
        intent.putExtra("ARG_TITLE", mStop.title)
        intent.putExtra("EXTRA_STOP_PAUSE_AUDIO", false)

        startActivity(intent)
    }

    /**
     * Property keys read from the stop through TourMLManager, slider limits, and saved-state
     * bundle keys.
     */
    companion object {
        private const val SLIDER_DEFAULT_PROGRESS = 50
        private const val SLIDER_MAX = 90
        private const val PROP_IMAGE_BEFORE = "juxtapose_image_before"
        private const val PROP_IMAGE_AFTER = "juxtapose_image_after"
        private const val PROP_ORIENTATION = "juxtapose_orientation"
        private const val PROP_IMAGE_SCALING_TYPE = "juxtapose_image_scaling_type"
        private const val PROP_INITIAL_PROGRESS = "juxtapose_initial_progress"
        private const val SAVED_STATE_PREVIOUS_POS = "SAVED_STATE_PREVIOUS_POS"
        private const val SAVED_STATE_PLAYING = "SAVED_STATE_PLAYING"
    }

}
