/*
 * Runs the main walk screen: it tracks distance walked through a bound location service, turns
 * that distance into progress, milestone buttons, a map image and notifications, and plays
 * milestone videos with ExoPlayer. Startup fires network requests for stats, walking-for-me
 * entries, photos and milestones, and their callbacks fill fields and rebuild views. Walk state
 * lives in Preferences: a zero walkStartDate means not started, a zero pauseDate means running,
 * and walkComplete marks the end. refreshWalkState reads that state, sets the views and turns
 * tracking on or off. Location broadcasts reach locationChanged, which adds distance and calls
 * updateProgressDisplay to notify, play or defer videos and report distance to the server.
 */
package com.obbevel.walkthewall

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleObserver
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.obbevel.walkthewall.location.LocationUpdatesService
import com.obbevel.walkthewall.network.GlobalDistanceWalked
import com.obbevel.walkthewall.network.GlobalMetric
import com.obbevel.walkthewall.network.MediaUploadCallback
import com.obbevel.walkthewall.network.MediaUploadUtils
import com.obbevel.walkthewall.network.Milestone
import com.obbevel.walkthewall.network.NetworkUtils
import com.obbevel.walkthewall.network.Photo
import com.obbevel.walkthewall.network.Stats
import com.obbevel.walkthewall.network.WalkingForMe
import com.obbevel.walkthewall.openauth.AuthStateManager

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The lifecycle keeps the location service bound between onStart and onStop, and onResume sends
 * the user to Login whenever no access token is stored.
 */
class MainActivity : AppCompatActivity(), LifecycleObserver {

    /**
     * Outcome of a video upload; shouldShareSocialMediaDialog(status) picks its message from it,
     * and unknown gives an empty message.
     */
    enum class VideoUploadStatus {
        noFundrazrSponsors,
        fundrazrFailure,
        s3Failure,
        succesfull,
        unknown
    }

    //permissions, authorization etc.
    private var mAuthStateManager : AuthStateManager? = null
    /**
     * Requested as one batch when tracking starts without fine location; the result is judged only
     * by canAccessLocation, so the other entries may be denied without stopping tracking.
     */
    private val INITIAL_PERMS = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.FOREGROUND_SERVICE)

    /**
     * Request code that onRequestPermissionsResult matches, so results for other requests are
     * ignored.
     */
    private val INITIAL_REQUEST = 2265

    internal val TAG = "MainActivity"

    private var notificationManager: NotificationManager? = null

    /**
     * Pending milestone video: -1 means none. Get Started sets 0, which setupLocationPostPerms
     * plays once tracking is set up; a stage above 0 reached in the background is stored here and
     * played by onResume.
     */
    var stageVideoToPlay : Int = -1

    //photos
    var photos = ArrayList<Photo>()

    //the video player
    private var player: ExoPlayer? = null
    /**
     * Assigned each time playMilestoneVideo finds a video URL.
     */
    var playerView : PlayerView? = null

    //the walking for me output
    var walkingForMeContent = ArrayList<WalkingForMe>()

    //walk milestones
    var milestones = ArrayList<Milestone>()

    //our own stats from the server
    var allStats: Stats? = null
    /**
     * Set by getGlobalDistanceWalked and shown in whole kilometres by refreshStatsUI.
     */
    var globalDistanceWalkedMeters: Double = 0.0

    //buttons for each milestone
    var milestoneButtons: ArrayList<Button>? = null

    /**
     * refreshStatsUI replaces this with two entries, and startGlobalStatsAnimations reads them by
     * index.
     */
    internal var metrics = ArrayList<GlobalMetric>()  //rotating set of lines of text at top of view
    /**
     * Passed as the provider of the sentinel location in clearPreviousLocation.
     */
    var provider: String? = null

    /**
     * Stays empty until createNotificationChannel runs on API 26 and above; sendNotification posts
     * only on those versions too.
     */
    var notifactionChannelId : String = ""
    /**
     * True while the permission dialog is pending; cleared when the result arrives or tracking is
     * set up.
     */
    private var requestingLocationPermission : Boolean = false

    //tracking whether the app is in foreground or backgrounded...
    var appIsInForeground = false

    //distance that was last sent to the server
    var lastDistanceReported: Double = 0.0

    /**
     * Set only when the user answers Yes in the no-argument shouldShareSocialMediaDialog before
     * recording starts.
     */
    var postSocialShareOnComplete = false

    /**
     * FileProvider URI of the last video file handed to the camera; shareVideoIntent sends it.
     */
    var videoURI: Uri? = null

    /**
     * Created in onCreate, registered by setupLocationPostPerms, unregistered when tracking stops
     * and in onDestroy.
     */
    private var myReceiver: BroadcastReceiver? = null
    /**
     * Null until the service connects; every call on it goes through ?. and is skipped while
     * unbound.
     */
    private var mService: LocationUpdatesService? = null
    /**
     * Lets onStop unbind only when a binding actually happened.
     */
    private var mBound = false

    //keeps track of the bound location updates service
    private val mServiceConnection = object : ServiceConnection {
        // The cast works because the service returns a LocalBinder, which gives direct access to
        // the service object.
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            val binder = service as LocationUpdatesService.LocalBinder
            mService = binder.getService()
            mBound = true
        }

        // Called when the service is lost without an unbind; clearing the reference makes later
        // calls on mService no-ops.
        override fun onServiceDisconnected(name: ComponentName?) {
            mService = null
            mBound = false
        }
    }

    /**
     * Order matters: setContentView must run before any listener wiring, and the network requests
     * started here reach the views only through their later callbacks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Unpacks each location broadcast from the service and feeds it to locationChanged.
        myReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                val location = intent.getParcelableExtra<Location>(LocationUpdatesService.EXTRA_LOCATION)

                locationChanged(location!!)
            }
        }

        // Portrait is the resting orientation; playMilestoneVideo unlocks rotation and
        // removeVideoPlayer restores this.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        mAuthStateManager = AuthStateManager.getInstance(this);

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        //let's make our notifications for walks
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel creation uses an API 26 class, hence the version gate.
            createNotificationChannel()
        }

        setContentView(R.layout.activity_main)

        //rockets off, let's start up the network requests for fetching content
        getStats()
        getWalkingForMe()

        // True once a walk start date is stored, so photos for the current year are fetched;
        // before that getPhotos asks for more than the current year, to match the previous-year
        // title.
        val currentYear = Preferences().walkStartDate.time != 0L

        getPhotos(currentYear)
        getMilestones()

        //wire up the recycleviews and animations, etc.
        photos_rv.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
        walkingforme_rv.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
        val photosSnapHelper = LinearSnapHelper()
        photosSnapHelper.attachToRecyclerView(photos_rv)
        val wsSnapHelper = LinearSnapHelper()
        wsSnapHelper.attachToRecyclerView(walkingforme_rv)
        walkingforme_rv.addItemDecoration(DividerItemDecoration(walkingforme_rv.getContext(), (walkingforme_rv.getLayoutManager() as LinearLayoutManager).getOrientation()))

        //6 milestone buttons to pass click through to the listener class
        val localButtons = arrayOf<Button>(milestone0, milestone1, milestone2, milestone3, milestone4, milestone5)
        // Button index matches milestone stage index 0 to 5, which updateProgressDisplay relies on
        // when revealing buttons.
        milestoneButtons = arrayListOf(*localButtons)

        //create the click listeners for milestone buttons
        milestoneButtons?.forEachIndexed { i, button ->
            button.setOnClickListener(MilestoneClickListener(i, this))
        }

        nextPhotoBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Moves one item forward from the first visible photo; the snap helper then
                // settles the position.
                val i = (photos_rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                photos_rv.scrollToPosition(i + 1)
            }
        });

        prevPhotoBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Moves one item back from the first visible photo.
                val i = (photos_rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                photos_rv.scrollToPosition(i - 1)
            }
        })

        // Opens the camera; the result comes back in onActivityResult with REQUEST_TAKE_PHOTO.
        addPhoto.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dispatchTakePictureIntent()
            }

        })
        learnMoreIccText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://charity.example")
                startActivity(intent)
            }
        })
        // Toggles pause: storing the current date marks the walk as paused, and Date(0) is the
        // sentinel for running.
        playPauseBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //let's toggle the walk status, set the date if we're paused...
                if(Preferences().pauseDate.time == 0L) {
                    Preferences().pauseDate = Date()
                } else {
                    //we've resumed
                    Preferences().pauseDate = Date(0)
                }

                // Re-renders the views and starts or stops location tracking to match the new
                // pause state.
                refreshWalkState()
            }
        });
        // The first press stores the start date and queues the stage 0 video; later presses toggle
        // pause like playPauseBtn. The view is scrolled to the top first so the progress area is
        // in sight.
        getStartedBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                scroll_view.fullScroll(ScrollView.FOCUS_UP)
                //if we haven't started
                if (Preferences().walkStartDate.time == 0L) {
                    //we will do the video detour..
                    stageVideoToPlay = 0
                    // Storing the start date moves refreshWalkState into its started branch, which
                    // requests tracking and leads to the stage 0 video in setupLocationPostPerms.
                    Preferences().walkStartDate = Date()
                } else {
                    //let's toggle the walk status, set the date if we're paused...
                    if(Preferences().pauseDate.time == 0L) {
                        Preferences().pauseDate = Date()
                    } else {
                        //we've resumed
                        Preferences().pauseDate = Date(0)
                    }
                }

                // Starts tracking through toggleTracking when the walk is now running.
                refreshWalkState()

                //let's make sure we've gotten the photos for the given year
                getPhotos(true)
            }
        });

        // The profile screen gets raised total and sponsor count as strings; startActivity sits
        // inside the let, so nothing opens until stats with a fundraisers list have arrived.
        profile_btn.setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            intent.putExtra("FROM", 1)

            //only open the profile once the stats with their fundraisers are known
            allStats?.fundraisers?.let { fundraisers ->
                if(fundraisers.isNotEmpty()) {
                    // Example: referred_total_raised 123.6 rounds to 124, so with currency "usd"
                    // Raised becomes "124 usd".
                    val dollars = allStats?.fundraisers?.firstOrNull()?.let {
                        it.referred_total_raised.roundToInt()
                    } ?: 0
                    val currency = allStats?.fundraisers?.firstOrNull()?.currency ?: ""
                    val sponsors = allStats?.let { stats ->
                        stats.fundraisers?.firstOrNull()?.let { fundraiser ->
                            fundraiser.referred_contribution_count.roundToInt()
                        }
                    } ?: 0

                    intent.putExtra("Raised", "$dollars $currency")
                    intent.putExtra("Sponsors", "$sponsors")
                } else {
                    // An empty fundraisers list still opens the profile, with both values "0".
                    intent.putExtra("Raised", "0")
                    intent.putExtra("Sponsors", "0")
                }

                startActivity(intent)
            }
        }
    }

    /**
     * Unbinding here pairs with the bind in onStart, so each start/stop cycle holds exactly one
     * binding.
     */
    override fun onStop() {
        if (mBound) {
            // Unbind from the location service
            unbindService(mServiceConnection);
            mBound = false;
        }

        super.onStop()
    }

    override fun onStart() {
        super.onStart();

        // BIND_AUTO_CREATE creates the service if needed; mService is filled only once
        // onServiceConnected runs.
        bindService(Intent(this, LocationUpdatesService::class.java), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Any return to the screen re-checks the login, refreshes the walk views and plays a milestone
     * video deferred while in the background.
     */
    override fun onResume() {
        super.onResume()

        // Without an access token the user goes to Login and this activity finishes, so nothing
        // below runs.
        val auth = AuthStateManager.getInstance(WtWApp.getAppContext()).current
        if (auth?.accessToken == null) {
            val intent = Intent(this, Login::class.java)
            startActivity(intent)
            finish()
            return
        }

        // updateProgressDisplay reads this flag to decide between playing a video now and
        // deferring it.
        appIsInForeground = true
        refreshWalkState()

        // Only stages above 0 are handled here; stage 0 is played from setupLocationPostPerms.
        if (stageVideoToPlay > 0) {
            Log.i(TAG, "Playing video on open, stage: " + stageVideoToPlay)
            playMilestoneVideo(stageVideoToPlay)
            stageVideoToPlay = -1
        }
    }

    /**
     * Leaving the screen always tears down any video playing.
     */
    override fun onPause() {
        super.onPause();
        appIsInForeground = false

        removeVideoPlayer()
    }

    override fun onDestroy() {
        // Detaching the adapter recycles every walking-for-me cell, which stops and releases its
        // player; the location receiver goes with the screen.
        walkingforme_rv.adapter = null
        myReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
        super.onDestroy()
    }

    /**
     * The channel id is the package name plus ".notification" and is shared with sendNotification.
     */
    private fun createNotificationChannel() {
        notifactionChannelId = WtWApp.getAppContext().packageName + ".notification"

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library

        val channel = NotificationChannel(notifactionChannelId, "Walk Progress", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Provides updates while participating in walk"

            enableLights(true)
            lightColor = Color.RED
            enableVibration(true)
            // Vibration pattern durations in milliseconds, alternating off and on, starting with
            // the delay before the first buzz.
            vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        }
        // Register the channel with the system
        notificationManager?.createNotificationChannel(channel)
    }

    /**
     * Reads indexes 0 to 5, so it expects at least six milestones; get on a shorter list throws.
     */
    fun setBuzzAtMilestones() {
        //we disable the 0 mark buzz, but enable for all other milestones
        milestones.get(0)?.shouldBuzz = false
        milestones.get(1)?.shouldBuzz = true
        milestones.get(2)?.shouldBuzz = true
        milestones.get(3)?.shouldBuzz = true
        milestones.get(4)?.shouldBuzz = true
        milestones.get(5)?.shouldBuzz = true
    }

    /**
     * Renders one of three states, checked in order: completed, started (paused or running), not
     * started. Both started branches also switch location tracking on or off.
     */
    private fun refreshWalkState() {
        if(Preferences().walkComplete) {
            walk_status_text_view.visibility = View.VISIBLE
            notStartedYetLabel.text = "You've completed your walk, logout to reset"

            // After completion every milestone button is shown so all videos can be replayed.
            milestoneButtons?.forEach { it.setVisibility(View.VISIBLE) }

            getStartedBtn.visibility = View.GONE
            playPauseBtn.visibility = View.GONE
            distanceCompleted.visibility = View.GONE
            percentCompleteLabel.visibility = View.GONE
            progress_view.visibility = View.GONE
            progressBar.visibility = View.GONE
            setPhotoYearTitle(true)

            // 1.0 selects the last map image, map_30.
            setMapImage(1.0)
        }

        else if(Preferences().walkStartDate.time != 0L) {
            walk_status_text_view.visibility = View.GONE

            //walk status view
            playPauseBtn.visibility = View.VISIBLE
            // Only the start button is forced visible here; updateProgressDisplay reveals the
            // others from the walked fraction.
            milestoneButtons?.get(0)?.visibility = View.VISIBLE

            // Runs in the started branch only; walkComplete was already ruled out above, so its
            // own refreshWalkState call is not reached from here.
            updateProgressDisplay()

            progress_view.visibility = View.VISIBLE
            getStartedBtn.visibility = View.VISIBLE
            progress_view.visibility = View.VISIBLE

            setPhotoYearTitle(true)

            // Paused: the map overlay fades in over 500 ms, the camera button fades out, and
            // tracking stops.
            if (Preferences().pauseDate.time > 0) {
                playPauseBtn.setImageResource(R.drawable.play)
                mapOverView.visibility = View.VISIBLE
                pausedFrame.visibility = View.VISIBLE
                pausedText.visibility = View.VISIBLE

                //hide the camera button...
                addPhoto.alpha = 1f
                mapOverView.alpha = 0f
                val fi = AlphaAnimation(0f, 1f)
                fi.setDuration(500)
                fi.setFillAfter(true)
                mapOverView.startAnimation(fi)

                // The delay equals the 500 ms fade, so the button is removed only after it has
                // faded out.
                addPhoto.postDelayed({
                    addPhoto.visibility = View.GONE
                }, 500)

                val f2 = AlphaAnimation(1f, 0f)
                f2.setDuration(500)
                f2.setFillAfter(true)
                addPhoto.startAnimation(f2)

                getStartedBtn.setText("Resume Walk")

                toggleTracking(false)
            } else {
                //the walk is in progress
                playPauseBtn.setImageResource(R.drawable.pause)
                mapOverView.alpha = 1f
                //also show add photo button
                addPhoto.visibility = View.VISIBLE
                addPhoto.alpha = 0f

                pausedFrame.visibility = View.GONE
                pausedText.visibility = View.GONE
                //and let's fade out the map overlay
                val fi = AlphaAnimation(1f, 0f)
                fi.setDuration(500)
                fi.setFillAfter(true)
                mapOverView.startAnimation(fi)
                mapOverView.alpha = 0f

                addPhoto.alpha = 1f
                addPhoto.visibility = View.VISIBLE

                // Again 500 ms, so the overlay is removed once its fade-out has finished.
                addPhoto.postDelayed({
                    mapOverView.visibility = View.GONE
                }, 500)

                val f2 = AlphaAnimation(0f, 1f)
                f2.setDuration(500)
                f2.setFillAfter(true)
                addPhoto.startAnimation(f2)

                getStartedBtn.setText("Pause Walk")
                // Starts location updates, asking for permission first on API 23 and above if
                // needed.
                toggleTracking(true)
            }

        } else {
            //we've not started yet...
            setPhotoYearTitle(false)

            // Not started: progress, map overlay and camera are hidden and the photo title shows
            // the previous year.
            walk_status_text_view.visibility = View.VISIBLE
            progress_view.visibility = View.GONE
            mapOverView.visibility = View.GONE
            getStartedBtn.setText("Get Started")
            addPhoto.visibility = View.GONE
        }
    }

    /**
     * Plays the video for one stage index. Stage 5 arms the post-video recording prompt. Returns
     * with nothing played if milestones have not loaded or the stage has no videoUrl; an index
     * beyond the list throws.
     */
    internal fun playMilestoneVideo(atStage : Int) {
        showVideoShareOnComplete = (atStage == 5)
        // Cleared before playing so a deferred request is not replayed on the next resume.
        stageVideoToPlay = -1

        if(milestones.isEmpty()) return

        val milestone = milestones.get(atStage)

        milestone.videoUrl?.let {
            playerView = findViewById<PlayerView>(R.id.mainVideoView)

            val trackSelector = DefaultTrackSelector()
            val loadControl = DefaultLoadControl()
            // A new player is built for each video; removeVideoPlayer releases it.
            player = ExoPlayerFactory.newSimpleInstance(WtWApp.getAppContext(), trackSelector, loadControl)

            mainVideoView.player = player
            val uri = Uri.parse(it);
            mainVideoView.visibility = View.VISIBLE

            closeVideoBtn.setOnClickListener {
                removeVideoPlayer()
            }

            // The listener is what tears the player down when playback ends.
            player?.addListener(playerEventListener)
            (player as? SimpleExoPlayer)?.let {exoPlayer ->
                val cache: Cache = VideoCache.getInstance()
                val httpDataSourceFactory: DataSource.Factory = DefaultHttpDataSourceFactory("WtWExoplayer")
                val dataSourceFactory: DataSource.Factory = CacheDataSourceFactory(cache, httpDataSourceFactory)

                val videoSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
                exoPlayer.prepare(videoSource)
                exoPlayer.playWhenReady = true
                // Rotation is unlocked only while a video plays; removeVideoPlayer locks portrait
                // again.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                exoPlayer.addAnalyticsListener(PlaybackStateLogger())
            }
        }
    }

    /**
     * Keeps the screen awake only while playback is active (not idle, not ended, and set to play)
     * and removes the player once the video ends.
     */
    private val playerEventListener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState : Int) {
            Log.d("Exoplayer", "EventListener -> playbackState = $playbackState playWhenReady: = $playWhenReady")
            findViewById<PlayerView>(R.id.mainVideoView).setKeepScreenOn(playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED && playWhenReady)

            if(playbackState == Player.STATE_ENDED) {
                removeVideoPlayer()
            }
        }

        override fun onPositionDiscontinuity(reason : Int) {
            Log.d("Exoplayer", "onPositionDiscontinuity reason = $reason")
        }
    }

    /**
     * Set by playMilestoneVideo for stage 5 and reset at the end of every removeVideoPlayer call,
     * so the prompt appears at most once per playback.
     */
    var showVideoShareOnComplete : Boolean = false

    /**
     * Called on close button, on playback end and from onPause. It releases the player and hides
     * its view, then offers to record a video once. Choosing Yes sets hasUploadedVideo before
     * recording, so the offer is never shown again.
     */
    fun removeVideoPlayer() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        (player as? SimpleExoPlayer)?.let {exoPlayer ->
            exoPlayer.removeListener(playerEventListener)
            exoPlayer.playWhenReady = false
            exoPlayer.release()

            mainVideoView.visibility = View.GONE
        }

        if(showVideoShareOnComplete && !Preferences().hasUploadedVideo) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Video")
            builder.setMessage("Would you like to record a video to share?")
            builder.setPositiveButton("Yes") { dialog, _ ->
                Preferences().hasUploadedVideo = true
                dispatchTakeVideoIntent()
                dialog.dismiss()
            }
            builder.setNegativeButton("No", DismissDialogListener)
            val alertDialog = builder.create()
            alertDialog.show()
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)
        }

        showVideoShareOnComplete = false
    }

    /**
     * Dismisses its dialog.
     */
    object ShareSocialMediaNoClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Dismisses its dialog.
     */
    object RemoveVideoNoClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Picks the message from the upload status; Yes opens the share sheet with the recorded video,
     * No only dismisses.
     */
    fun shouldShareSocialMediaDialog(status: VideoUploadStatus) {

        val message = when (status) {
            VideoUploadStatus.fundrazrFailure -> { "Fundrazr sharing failed, but you can still share with your own social media."}
            VideoUploadStatus.noFundrazrSponsors -> {"Could not find your sponsors, but you can still share with your own social media."}
            VideoUploadStatus.s3Failure -> {"Uploading video failed, but you can still share with your own social media."}
            VideoUploadStatus.succesfull -> {"Video shared with your sponsors, would you like to share with your own social media?"}
            else -> {""}
        }

        val builder = AlertDialog.Builder(this)

        builder.setTitle("Social Media")
        builder.setMessage(message)

        builder.setPositiveButton("Yes")
        { dialog, _ ->
            shareVideoIntent()
            dialog.dismiss()
        }

        builder.setNegativeButton("No", DismissDialogListener)
        val alertDialog = builder.create()
        alertDialog.show()

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)
    }

    /**
     * Shares videoURI as a video/mp4 stream, so a video must have been captured first for the
     * extra to hold a file.
     */
    fun shareVideoIntent() {
        val videoData = Intent()
        videoData.setAction(Intent.ACTION_SEND);
        videoData.putExtra(Intent.EXTRA_STREAM, videoURI)
        videoData.setType("video/mp4")

        startActivity(videoData)
    }

    /**
     * False while stats are not loaded or have no fundraisers list.
     */
    fun hasFundraisers() : Boolean {
        return allStats?.fundraisers?.isNotEmpty() ?: false
    }

    /**
     * Both answers start recording; Yes also sets postSocialShareOnComplete.
     */
    fun shouldShareSocialMediaDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Social Media")
        builder.setMessage("Would you like to post to your own social media as well?")
        builder.setPositiveButton("Yes") { dialog, _ ->
            postSocialShareOnComplete = true
            dispatchTakeVideoIntent()
            dialog.dismiss()
        }
        builder.setNegativeButton("No") { dialog, _ ->
            dispatchTakeVideoIntent()
            dialog.dismiss()
        }
        val alertDialog = builder.create()
        alertDialog.show()

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Only the location result decides: with fine location, tracking is set up, otherwise a toast
     * is shown and tracking stays off.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if(requestCode == INITIAL_REQUEST) {
            if(canAccessLocation()) {
                setupLocationPostPerms()
            } else {
                Toast.makeText(this, "Could not get needed permissions", Toast.LENGTH_LONG).show()
            }
            requestingLocationPermission = false
        }
    }

    /**
     * Turning off unregisters the receiver, stops service updates and resets the previous
     * location, so the first fix after resuming is only stored and distance across the pause is
     * never counted.
     */
    private fun toggleTracking(isOn : Boolean) {
        if(isOn) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!canAccessLocation()) {
                    requestingLocationPermission = true
                    //request the permissions needed
                    requestPermissions(INITIAL_PERMS, INITIAL_REQUEST)
                } else {
                    //we have the permissions to start the location change stuff, so let's do it
                    setupLocationPostPerms()
                }
            } else {
                // Below API 23 permissions are granted at install, so tracking starts directly.
                setupLocationPostPerms()
            }
        } else {
            //let's stop the location tracking if it's possible to do so, otherwise do nothing
            myReceiver?.let {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
            }

            mService?.removeLocationUpdates()

            clearPreviousLocation()
        }
    }

    /**
     * Latitude 0.0 is the sentinel locationChanged checks to treat the next fix as a starting
     * point.
     */
    private fun clearPreviousLocation() {
        val pl= Location(provider)
        pl.latitude = 0.0
        pl.longitude = 0.0
        //set the value to a previous one, something we can check for when we receive the location
        Preferences().previousLocation = pl
    }

    /**
     * Shows the current year, or one less when thisYear is false.
     */
    private fun setPhotoYearTitle(thisYear : Boolean) {
        val cal = Calendar.getInstance()
        if(!thisYear) {
            cal.add(Calendar.YEAR, -1)
        }
        val year = cal.get(Calendar.YEAR).toString()
        photos_label.setText("$year Walk The Wall Photos")
    }

    /**
     * Units default to "km" when none are stored; "mi" is the only other value the code converts.
     */
    private fun getPlannedDistanceUnits() : String {
        var plannedDistanceUnits = Preferences().plannedDistanceUnits
        if (plannedDistanceUnits.isNullOrEmpty()) {
            plannedDistanceUnits = "km"
        }
        return plannedDistanceUnits
    }

    /**
     * Example: plannedDistance 10 with "mi" gives 16093.4 m; 5 with "km" gives 5000 m.
     */
    private fun getPlannedDistanceMeters() : Double {
        val units = getPlannedDistanceUnits()
        return Preferences().plannedDistance * (if (units == "mi") 1609.34 else 1000.0)
    }

    /**
     * Recomputes progress from Preferences().distance. Example: 2500 m walked of a 5 km plan gives
     * 0.5, so the bar reads 50, the label "50%", buttons 0 to 2 show and map_15 loads. It also
     * fires the once-per-stage notification and video, and reports distance after each extra
     * kilometre.
     */
    private fun updateProgressDisplay() {
        if(Preferences().walkComplete) {
            refreshWalkState()
        }

        val distanceMeters = Preferences().distance

        val units = getPlannedDistanceUnits()
        // Despite the name this is a fraction: 0 at start, 1 at the planned distance, and larger
        // beyond it.
        val completionPercentage = distanceMeters / getPlannedDistanceMeters()
        var percentString : String = ""

        //set percent complete and progress bar
        if(completionPercentage > 0) {
            progressBar.progress = (100 * completionPercentage).roundToInt()

            // No decimals, so 0.496 shows as "50%"; percentString stays empty when the fraction is
            // 0 or less.
            percentString = String.format("%1.0f%%", 100 * completionPercentage)
            percentCompleteLabel.text = percentString
        } else {
            progressBar.progress = 0
            percentCompleteLabel.text = "0%"
        }

        //set distance walked and progress bar
        val kilometersWalked : Double = distanceMeters/1000.0
        // Example: 8046.7 m is 8.05 km, or 5.00 when units are "mi".
        val distanceAmount = if(units == "mi") .621371 * kilometersWalked else kilometersWalked

        val formattedDistanceCompleted = String.format("%.2f", distanceAmount)
        // Planned distance is shown in its own stored units, so no conversion is needed.
        val formattedDistancePlanned = String.format("%.2f", Preferences().plannedDistance)
        distanceCompleted.text = "$formattedDistanceCompleted/$formattedDistancePlanned$units"

        //check whether we should display another milestone button, starting we have the Start button
        val milestoneListLength = 5
        // Capped at 5, so walking past the planned distance still gives the last stage; e.g. 0.99
        // gives floor(4.95) = 4.
        val milestoneIndex = min(floor(milestoneListLength * completionPercentage).toInt(), milestoneListLength)

        (0..milestoneIndex).forEach { milestoneButtons?.get(it)?.visibility = View.VISIBLE }
        //set the map image to proper depending what percent we're walking
        setMapImage(completionPercentage)

        // Start date as a UTC yyyy-MM-dd string, sent with every distance report.
        val walkStartDate = Preferences().walkStartDate
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        df.setTimeZone(TimeZone.getTimeZone("UTC"))
        val walkingDate = df.format(walkStartDate)

        // Until milestones load, the buzz logic and the per-kilometre reporting below are both
        // skipped.
        if(milestones.isEmpty()) return

        //have we reached a milestone and not buzzed at that stage before?
        val mile = milestones.get(milestoneIndex)
        //treat the stage as already buzzed if nothing is stored for it
        var buzzedAtCurrentMilestone = Preferences().buzzedAtStages?.get(milestoneIndex) ?: true

        // Marking the stage buzzed first keeps later location updates at the same stage from
        // repeating the notification and video.
        if(!buzzedAtCurrentMilestone && mile.shouldBuzz) {
            //we're up-to-date on this milestone now we've come back from the buzz. don't come back!
            setBuzzedAtStage(milestoneIndex)

            //we need to check whether we've completed the walk or not
            if(milestoneIndex == milestoneListLength) {
                //we're done!
                Preferences().walkComplete = true
                toggleTracking(false)
                getStats()


                refreshWalkState()

                //we need to get the final update to make sure we've got all distance!
                updateDistance(distanceMeters, walkingDate)

                Log.i(TAG, "Walk complete, sending notification")
                sendNotification("Congratulations", "Congratulations! You've completed Walk the Wall!")
            } else {
                val progressMessage = "You're $percentString of the way through your walk! Open the app to watch the next watchtower video!"
                Log.i(TAG, "Stage $milestoneIndex complete, sending notification")
                sendNotification("Nice work!", progressMessage)
            }

            // In the foreground the video plays now; otherwise onResume plays it from
            // stageVideoToPlay.
            if(appIsInForeground) {
                Log.i(TAG, "App in foreground, playing video for stage: " + milestoneIndex)
                playMilestoneVideo(milestoneIndex)
            } else {
                Log.i(TAG, "App in background, will play video for stage: " + milestoneIndex)
                stageVideoToPlay = milestoneIndex
            }
        }

        //we notice that our distance has grown by more than 1 km, let's report it!
        if(distanceMeters - lastDistanceReported > 1000) {
            lastDistanceReported = distanceMeters
            updateDistance(distanceMeters, walkingDate)
            getStats()
            getPhotos(true)
        }
    }

    /**
     * Picks drawable map_0 to map_30; e.g. 0.5 gives floor(15) = map_15, and anything from 1.0 up
     * gives map_30.
     */
    private fun setMapImage(percentComplete : Double) {
        //make sure we're getting between 0 (start) and 30 (completed)
        val mapImageNumber = min(floor(percentComplete * 30).toInt(), 30)
        val drawableResourceId = this.resources.getIdentifier("map_"+mapImageNumber, "drawable", this.packageName)
        map_image.setImageResource(drawableResourceId)
    }

    /**
     * Fire-and-forget: success or failure is only logged and nothing is retried.
     */
    private fun updateDistance(distanceMeters: Double, walkingDate : String) {
        NetworkUtils.updateMyDistance(distanceMeters, walkingDate, object : Callback<Void?> {
            override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                if (response.isSuccessful) {
                    Log.i(TAG, "updateMyDistance updated")
                } else {
                    Log.e(TAG, "Error updateMyDistance")
                }
            }

            override fun onFailure(call: Call<Void?>, t: Throwable) {
                Log.e(TAG, "updateMyDistance failed" + t.message)
            }
        })
    }

//time to get the photo and video capture stuff setup...
    private var mCurrentPhotoPath = ""
    private var mCurrentVideoPath = ""

    /**
     * Request code matched in onActivityResult for photos.
     */
    private val REQUEST_TAKE_PHOTO = 1

    /**
     * Proceeds only when a camera app resolves the intent and the file can be created; the camera
     * writes into that file through a FileProvider URI, so the authority must match a provider
     * declared for the app.
     */
    private fun dispatchTakePictureIntent() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also {takePictureIntent ->
            // Ensure that there's a camera activity to handle the intent
            takePictureIntent.resolveActivity(WtWApp.getAppContext().packageManager)?.also {
                //we store the photo locally for now, then put in the media store and upload
                // Create the File where the photo should go
                val photoFile: File? = try {
                    createImageFile()
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    null
                }

                // Continue only if the File was successfully created
                photoFile?.also {
                    WtWApp.getAppContext().also { con ->
                        val photoURI: Uri = FileProvider.getUriForFile(
                                con,
                                "com.chinaconcern.walkthewall.fileprovider",
                                it
                        )
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
                    }
                }
            }
        }
    }

    /**
     * Request code matched in onActivityResult for videos.
     */
    private val REQUEST_VIDEO_CAPTURE = 2

    /**
     * Like the photo path, but the FileProvider URI is also kept in videoURI for later sharing.
     */
    private fun dispatchTakeVideoIntent() {
        Intent(MediaStore.ACTION_VIDEO_CAPTURE).also { takeVideoIntent ->
            takeVideoIntent.resolveActivity(WtWApp.getAppContext().getPackageManager())?.also {
                // Create the File where the video should go
                val videoFile: File? = try {
                    createVideoFile()
                } catch (ex: IOException) {
                    null
                }

                videoFile?.also {
                    WtWApp.getAppContext().also { con ->
                        videoURI = FileProvider.getUriForFile(
                            con,
                            "com.chinaconcern.walkthewall.fileprovider",
                            it
                        )

                        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
                        // Quality 0 asks the camera for low-quality video.
                        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                        takeVideoIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                        startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE)
                    }
                }
            }
        }
    }

    /**
     * Name is a timestamp plus the random part createTempFile adds, in the app's external pictures
     * folder; storing the path is a side effect onActivityResult depends on.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File? = WtWApp.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        ).apply {
            // Save the file path for later use
            mCurrentPhotoPath = absolutePath
        }
    }

    /**
     * Videos also go to the pictures folder; the stored path is read back when the capture
     * returns.
     */
    @Throws(IOException::class)
    private fun createVideoFile(): File {
        // Create a video file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File? = WtWApp.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        return File.createTempFile(
            "MP4${timeStamp}_", /* prefix */
            ".mp4", /* suffix */
            storageDir /* directory */
        ).apply {
            // Save the file path for later use
            mCurrentVideoPath = absolutePath
        }
    }

    /**
     * Runs the work on a background thread through doAsync. A photo is inserted into the gallery,
     * uploaded and opened in ShareActivity. A video is copied into a new media store entry,
     * announced to the scanner and uploaded. Cancelled captures do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == REQUEST_TAKE_PHOTO) {
            if(resultCode == Activity.RESULT_OK) {
                doAsync {
                    MediaStore.Images.Media.insertImage(
                        contentResolver,
                        mCurrentPhotoPath,
                        "Walk the Wall Image",
                        "Image taken at during Walk the Wall"
                    )
                    upload(mCurrentPhotoPath, false)

                    val i = Intent(WtWApp.getAppContext(), ShareActivity::class.java)
                    i.putExtra("imagePath", mCurrentPhotoPath)

                    startActivity(i)
                }
            }
        } else if(requestCode == REQUEST_VIDEO_CAPTURE) {
            if(resultCode == Activity.RESULT_OK) {
                doAsync {
                    val values = ContentValues(2)
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    // Creates an empty video entry whose content is then filled by copying the
                    // recorded file.
                    val uri: Uri? = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)

                    if (uri != null) {
                        //copy the recorded video into the media store
                        try {
                            val input: InputStream = FileInputStream(File(mCurrentVideoPath))
                            val out: OutputStream? = contentResolver.openOutputStream(uri)
                            // Copies in 4096-byte chunks until read returns -1 at end of file.
                            val buf = ByteArray(4096)
                            while (true) {
                                val len = input.read(buf)
                                if (len == -1) {
                                    break
                                }
                                out?.write(buf, 0, len)
                            }

                            out?.flush()
                            input.close()
                            out?.close()
                        } catch (ex: Exception) {
                            Log.e(TAG, "exception while writing video: ", ex)
                        }

                        // Asks the media scanner to index the new entry so galleries can see it.
                        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                    }

                    // Uploads from the original file path, even if the media store entry could not
                    // be created.
                    upload(mCurrentVideoPath, true)

                }
            }
        }
    }

    /**
     * Registers a video file in the media store by its path, using the DATA column, and returns
     * the new entry's URI or null.
     */
    fun addVideo(videoFile: Uri?): Uri? {
        val values = ContentValues(3)
        values.put(MediaStore.Video.Media.TITLE, "Walk The Wall")
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        values.put(MediaStore.Video.Media.DATA, videoFile?.getPath())
        return contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
    }

    /**
     * Called from a background thread, so showing the progress view is posted to the UI thread;
     * UploadCallback receives this activity and the media kind.
     */
    private fun upload(filePath: String, isVideo: Boolean) {
        runOnUiThread(object : Runnable {
            override fun run() {
                Animations.animateView(findViewById<View>(R.id.progressView), View.VISIBLE, 1f, 200)
            }
        })
        MediaUploadUtils.upload(filePath, isVideo, UploadCallback(this, isVideo))
    }

//end photo and video capture stuff

    private fun setBuzzedAtStage(stage: Int) {
        val buzzes = Preferences().buzzedAtStages

        if(buzzes != null) {
            buzzes[stage] = true
            Preferences().buzzedAtStages = buzzes
        }
    }

    /**
     * Every notification uses id 1, so each replaces the previous one; below API 26 nothing is
     * posted.
     */
    private fun sendNotification(title: String, body: String) {
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            val notification = Notification.Builder(WtWApp.getAppContext(), notifactionChannelId)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(R.drawable.icc_logo_red)
                    .setChannelId(notifactionChannelId)
                    .build()

            notificationManager?.notify(1, notification)
        }
    }

    /**
     * Fine location alone decides whether tracking can start.
     */
    private fun canAccessLocation(): Boolean {
        return (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
    }

    private fun hasPermission(perm : String): Boolean {
        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, perm))
    }

    /**
     * Adds the straight-line distance in metres since the previous fix. Example: 1000 m stored and
     * a fix 12.5 m away gives 1012.5. A fix that arrives before the walk starts still stops
     * tracking.
     */
    fun locationChanged(location: Location) {
        if(Preferences().walkStartDate.time == 0L) {
            toggleTracking(false)
        }

        val prevLocation : Location? = Preferences().previousLocation
        // The 0.0 latitude sentinel from clearPreviousLocation marks a fresh start, so this fix is
        // only stored.
        if(prevLocation != null && prevLocation.latitude == 0.0) {
            //this is _our first position for sure, so we can't calculate the distance yet, just set for later
            Preferences().previousLocation = location
            return
        } else {
            //get the distance between the locations
            val distance = location.distanceTo(prevLocation)

            //add the distance to the total distance walked
            val total_distance = distance + Preferences().distance
            Preferences().distance = total_distance

            //and save the last position for later
            Preferences().previousLocation = location

            updateProgressDisplay()
        }
    }

    /**
     * Setup after permissions: requests service updates, registers the receiver and plays the
     * stage 0 video queued by Get Started. A SecurityException from the service is logged and
     * leaves tracking off.
     */
    private fun setupLocationPostPerms() {
        try {
            requestingLocationPermission = false
            mService?.requestLocationUpdates()

            myReceiver?.let {
                // The receiver is registered only after updates are requested, once however often
                // tracking is turned on. Each location broadcast then feeds locationChanged.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
                LocalBroadcastManager.getInstance(this).registerReceiver(it, IntentFilter(LocationUpdatesService.ACTION_BROADCAST))
            }

            // Stage 0 plays only here, once tracking setup has run after the first Get Started
            // press.
            if(stageVideoToPlay == 0) {
                playMilestoneVideo(stageVideoToPlay)
                stageVideoToPlay = -1
            }
        } catch (e : SecurityException) {
            Log.e(TAG, "Security Exception, no location available")
        }
    }

    /**
     * Fetches stats for the current year; on success it chains getGlobalDistanceWalked, whose
     * callback redraws the stats, so the stats text needs both responses.
     */
    private fun getStats() {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR).toString()

        NetworkUtils.getStats(currentYear, object: Callback<Stats?> {
            override fun onResponse(call: Call<Stats?>, response: Response<Stats?>) {
                if (response.isSuccessful && response.body() != null) {
                    val stats = response.body()

                    if(stats != null) {
                        Log.i(TAG, "Got Stats from Fundrazr")
                        allStats = stats
                        getGlobalDistanceWalked()
                    }
                }else{
                    Log.e(TAG, "Get Stats failed from Fundrazr ")
                }
            }

            override fun onFailure(call: Call<Stats?>, t: Throwable) {
                Log.e(TAG, "Get Stats failed from Fundrazr " + t.message)
            }
        })
    }

    /**
     * Replaces the list only on a successful non-null body, then rebuilds the carousel.
     */
    private fun getWalkingForMe() {
        NetworkUtils.getWalkingForMe(object : Callback<ArrayList<WalkingForMe>?>{
            override fun onResponse(call: Call<ArrayList<WalkingForMe>?>, response: Response<ArrayList<WalkingForMe>?>) {
                if (response.isSuccessful && response.body() != null) {
                    val content : ArrayList<WalkingForMe>? = response.body()

                    if(content != null) {
                        Log.i(TAG, "Got WalkingForMe data")
                        walkingForMeContent = content
                        updateWalkingForMe()
                    }
                }else{
                    Log.e(TAG, "Get WalkingForMe data failed")
                }
            }

            override fun onFailure(call: Call<ArrayList<WalkingForMe>?>, t: Throwable) {
                Log.e(TAG, "Get WalkingForMe data failed " + t.message)
            }
        })
    }

    /**
     * Replaces the photo list on success; a failed request keeps the previous photos.
     */
    private fun getPhotos(currentYearOnly : Boolean) {
        NetworkUtils.getPhotos(currentYearOnly, object: Callback<ArrayList<Photo>?>{
            override fun onResponse(call: Call<ArrayList<Photo>?>, response: Response<ArrayList<Photo>?>) {
                if (response.isSuccessful && response.body() != null) {
                    val content : ArrayList<Photo>? = response.body()

                    if(content != null) {
                        Log.i(TAG, "Got Photos, getCurrentYear: " + currentYearOnly)
                        photos = content
                        updatePhotos()
                    }
                }else{
                    Log.e(TAG, "Get Photos failed, getCurrentYear: " + currentYearOnly)
                }
            }

            override fun onFailure(call: Call<ArrayList<Photo>?>, t: Throwable) {
                Log.e(TAG, "Get Photos failed, getCurrentYear: " + currentYearOnly + t.message)
            }
        })
    }

    /**
     * After loading, buzz flags are set and the walk state redrawn, so milestone logic in
     * updateProgressDisplay can run.
     */
    private fun getMilestones() {
        NetworkUtils.getMilestones(object : Callback<ArrayList<Milestone>?> {
            override fun onResponse(call: Call<ArrayList<Milestone>?>, response: Response<ArrayList<Milestone>?>) {
                if (response.isSuccessful && response.body() != null) {
                    val content : ArrayList<Milestone>? = response.body()

                    if(content != null) {
                        Log.i(TAG, "Got Milestones")
                        milestones = content
                        setBuzzAtMilestones()
                        refreshWalkState()
                    }
                }else{
                    Log.e(TAG, "Get Milestones failed")
                }
            }

            override fun onFailure(call: Call<ArrayList<Milestone>?>, t: Throwable) {
                Log.e(TAG, "Get Milestones failed" + t.message)
            }
        })
    }

    /**
     * Success stores the global distance and redraws the stats; failures are logged under the
     * milestone message.
     */
    private fun getGlobalDistanceWalked() {
        NetworkUtils.getGlobalDistanceWalked(object : Callback<GlobalDistanceWalked?>{
            override fun onResponse(call: Call<GlobalDistanceWalked?>, response: Response<GlobalDistanceWalked?>) {
                if (response.isSuccessful && response.body() != null) {
                    val data = response.body()

                    data?.let {
                        Log.i(TAG, "Got global distance " + it.globaldistancemeters)
                        globalDistanceWalkedMeters = data.globaldistancemeters
                        refreshStatsUI()
                    }
                }else{
                    Log.e(TAG, "Get Milestones failed")
                }
            }

            override fun onFailure(call: Call<GlobalDistanceWalked?>, t: Throwable) {
                Log.e(TAG, "Get Milestones failed" + t.message)
            }
        })
    }

    /**
     * Does nothing until stats exist. Builds two rotating lines, global totals and the user's own
     * raised amount, plus a marquee line of impact metrics with "?" for any missing value.
     * Example: 1234567 m rounds to 1235 km, shown as "1,235".
     */
    fun refreshStatsUI() {
        allStats?.let { stats ->
            val walked = (globalDistanceWalkedMeters/1000).roundToInt()
            val formattedDistance: String = String.format("%,d", walked)
            val formattedWalkerCount: String = String.format("%,d", stats.fundraiser_count)
            val raised: String = String.format("%,d", stats.total_raised.toInt())

            val currency: String? = stats.currency?.toUpperCase() ?: ""
            val footprintImage : Int = this.resources.getIdentifier("footprint", "drawable", this.packageName)
            val statsBody = "Globally, $formattedWalkerCount walkers have walked "+formattedDistance+" km and raised "+raised+" " + currency

            val name: String? = Preferences().firstName ?: ""
            val lastName : String? = Preferences().lastName ?: ""
            // Only the first fundraiser counts; with none the line shows 0.
            val totalRaised : String = stats.fundraisers.firstOrNull()?.let {
                String.format("%,d", it.referred_total_raised.toInt())
            } ?: 0.toString()

            val contributionCount : String = stats.fundraisers.firstOrNull()?.let {
                String.format("%,d", it.referred_contribution_count.toInt())
            } ?: 0.toString()

            val startFinishImage : Int = this.resources.getIdentifier("startfinish", "drawable", this.packageName)
            val fundraisingLine = "$name $lastName, you have raised $totalRaised $currency from $contributionCount donors!"

            //finally, let's populate the scrolling text view with each string as
            metrics = arrayListOf<GlobalMetric>(
                GlobalMetric(footprintImage, statsBody),
                GlobalMetric(startFinishImage, fundraisingLine))

            combinedMetrics.text = (stats.educationMetric() ?: "?") + " hours of Special Education                                      " +
                    (stats.outreachMetric() ?: "?") + " Outreach and Support Visits to Families with Children with Disabilities                                      " +
                    (stats.trainingMetric() ?: "?") + " hours of Vocational and Life Skills Training                                      " +
                    (stats.therapyMetric() ?: "?") + " hrs of Life-Optimizing Physical Therapy"
            // Selecting the view lets a marquee TextView scroll.
            combinedMetrics.isSelected = true
            startGlobalStatsAnimations(0)
        }
    }

    /**
     * A new adapter is built from the current list on every call, on the UI thread.
     */
    fun updatePhotos() {
        this.runOnUiThread(object: Runnable{
            override fun run() {
                val data = photos
                photos_rv.adapter = PhotosAdapter(data)
                photos_rv.adapter?.notifyDataSetChanged()
            }
        })
    }

    /**
     * Builds a new adapter from the current walking-for-me list on the UI thread.
     */
    fun updateWalkingForMe() {
        this.runOnUiThread(object: Runnable{
            override fun run() {
                val data = walkingForMeContent
                val indicator = CirclePagerIndicatorDecoration()
                walkingforme_rv.addItemDecoration(indicator)
                walkingforme_rv.adapter = WalkingForMeAdapter(data)
                walkingforme_rv.adapter?.notifyDataSetChanged()
            }
        })
    }

    /**
     * idx must be a valid metrics index, 0 or 1 after refreshStatsUI. A null text skips the
     * animation. Each line fades in over 500 ms, holds, then fades out from 5500 ms, so it is
     * visible for about 6 s; GlobalStatsAnimationListener receives the index.
     */
    internal fun startGlobalStatsAnimations(idx: Int) {
        val metric = metrics.get(idx)

        val img = metric.image
        val text = metric.text

        if (text == null) {
            return
        }

        stats_logo.visibility = View.INVISIBLE
        stats_text.visibility = View.INVISIBLE

        stats_logo.setImageResource(img)
        stats_text.text = text
        val fadeInAnimation: Animation = AlphaAnimation(0.0F, 1.0F)

        fadeInAnimation.interpolator = DecelerateInterpolator()

        fadeInAnimation.duration = 500
        val fadeOutAnimation: Animation = AlphaAnimation(1.0F, 0.0F)
        fadeOutAnimation.interpolator = AccelerateInterpolator()
        fadeOutAnimation.startOffset = 5500
        fadeOutAnimation.duration = 500
        val animation = AnimationSet(false)
        animation.addAnimation(fadeInAnimation)
        animation.addAnimation(fadeOutAnimation)
        animation.repeatCount = 1

        stats_logo.animation = animation
        stats_text.animation = animation
        animation.setAnimationListener(GlobalStatsAnimationListener(img, metric, this, idx))
    }
}
