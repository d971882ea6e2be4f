/*
 * Tests the media paths of MainActivity and ShareActivity. These are playing a milestone video
 * with its offer to record one, capturing and uploading a photo, rendering and sharing it,
 * uploading a recorded video to a story update, and sharing an image downloaded from a URL. A
 * camera app is played by registering an intent filter and answering the activity's
 * startActivityForResult through capture. Results are checked against what the servers started by
 * Host.start received.
 */
package com.obbevel.walkthewall

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.google.android.exoplayer2.ui.PlayerView
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import standins.StandIns

/**
 * Native graphics give real bitmaps, so JPEG encoding, decoding and the rendered share image have
 * actual sizes and bytes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {

    /** FileProvider keeps the first test's storage root, and each test has its own. */
    @Before
    fun setUp() {
        Host.start()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun signedInMain(): MainActivity {
        // Signs in without the Login screen, then waits until six milestones and the stats have
        // loaded.
        Host.signIn("u-alice")
        Preferences().plannedDistance = 10.0
        // Must be registered before the activity is built.
        Host.provideLocationService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.waitUntil { activity.milestones.size == 6 && activity.allStats != null }
        return activity
    }

    /** Installs a host app that answers the action, as a camera does. */
    private fun installApp(action: String) {
        // A DEFAULT-category filter is needed for an implicit intent to resolve through
        // startActivity.
        val component = ComponentName("host.app", "host.app.Camera")
        shadowOf(Host.app.packageManager).addActivityIfNotPresent(component)
        shadowOf(Host.app.packageManager).addIntentFilterForActivity(component,
            IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** Plays the camera app: writes the bytes (none: deletes the file) through the app's URI and returns RESULT_OK. */
    private fun capture(activity: Activity, bytes: ByteArray?): Uri {
        var started: Intent? = null
        // Waits for the app's startActivityForResult. The same intent is then drained from the
        // plain started list, so later nextStartedActivity calls see only newer starts.
        Host.waitUntil { started = shadowOf(activity).nextStartedActivityForResult?.intent; started != null }
        shadowOf(activity).nextStartedActivity // the same start, in the plain list
        // The app chooses where the capture goes and passes it in EXTRA_OUTPUT; the test writes
        // there.
        val uri = started!!.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        if (bytes == null) activity.contentResolver.delete(uri, null, null) else activity.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        // No result data, since the file at EXTRA_OUTPUT is the result.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null)
        return uri
    }

    private fun jpeg() = ByteArrayOutputStream().also {
        // An 8 by 8 bitmap at quality 90 yields a small, valid JPEG.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** The image a share app gets from an ACTION_SEND intent, read through the app's FileProvider. */
    private fun sharedImage(sent: Intent): Bitmap {
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("image/*", sent.type)
        // EXTRA_STREAM is a content URI, so it is read through the content resolver.
        return Host.app.contentResolver.openInputStream(sent.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.use { BitmapFactory.decodeStream(it) }
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    private fun message() = dialog()?.let { shadowOf(it).message.toString() }

    private fun playAndClose(activity: MainActivity, button: Int) {
        activity.findViewById<View>(button).performClick()
        activity.findViewById<View>(R.id.closeVideoBtn).performClick()
    }

    @Test
    fun milestoneVideoPlaysClosesAndOffersARecordingAfterStageFive() {
        val activity = signedInMain()
        val video = activity.findViewById<PlayerView>(R.id.mainVideoView)
        playAndClose(activity, R.id.milestone1)
        // Closing an early milestone's video brings up no recording offer.
        assertNull(dialog())

        activity.findViewById<View>(R.id.milestone5).performClick()
        assertEquals(View.VISIBLE, video.visibility)
        assertNotNull(video.player)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
        // Waits until the video URL of milestones[5] is in VideoCache.
        Host.waitUntil { VideoCache.getInstance().keys.contains(activity.milestones[5].videoUrl) }

        activity.findViewById<View>(R.id.closeVideoBtn).performClick()
        assertEquals(View.GONE, video.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals("Would you like to record a video to share?", message())
    }

    @Test
    fun photoIsCapturedUploadedAndOpensTheShareScreen() {
        val activity = signedInMain()
        // Installed before the tap, so the capture intent resolves.
        installApp(MediaStore.ACTION_IMAGE_CAPTURE)
        activity.findViewById<View>(R.id.addPhoto).performClick()
        val photo = jpeg()
        capture(activity, photo)
        val progress = activity.findViewById<View>(R.id.progressView)
        // The progress view shows while the upload runs and hides once it is done (below).
        Host.waitUntil { progress.visibility == View.VISIBLE }

        var share: Intent? = null
        Host.waitUntil { share = shadowOf(activity).nextStartedActivity; share != null }
        assertEquals(ShareActivity::class.java.name, share!!.component!!.className)
        // ShareActivity gets a file path whose bytes match the captured photo exactly.
        assertArrayEquals(photo, File(share!!.getStringExtra("imagePath")!!).readBytes())
        Host.waitUntil { progress.visibility == View.GONE }
        // The listing's last .jpg URL is taken as the newest upload, and its bytes must match the
        // photo.
        val uploaded = Regex("[^\"]+\\.jpg").findAll(URL(Config.SERVERURL + "assets/photos/currentYear").readText()).last().value
        assertArrayEquals(photo, URL(uploaded).readBytes())
        val gallery = shadowOf(activity.contentResolver)
        // Exactly one gallery insert and one update. IS_PENDING 0 in the update publishes the item
        // to other apps.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.insertStatements.single().uri)
        assertEquals(0, gallery.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    @Test
    fun shareScreenSendsTheRenderedPhotoWithTheYearBanner() {
        // ShareActivity is started directly with a path to a JPEG written in app storage.
        val photo = File(Host.app.filesDir, "photo.jpg").apply { writeBytes(jpeg()) }
        val share = Robolectric.buildActivity(ShareActivity::class.java, Intent().putExtra("imagePath", photo.path)).setup().get()
        // Waits for layout, since the image and banner have no size before it.
        Host.waitUntil { share.findViewById<View>(R.id.imageLayout).isLaidOut }
        assertNotNull(share.findViewById<ImageView>(R.id.image).drawable)
        assertNotNull(share.findViewById<ImageView>(R.id.yearBannerImage).drawable)

        share.findViewById<View>(R.id.shareBtn).performClick()
        Host.waitUntil { share.isFinishing }
        // The shared bitmap is as tall as imageLayout, so it is a rendering of that layout rather
        // than the 8-pixel photo.
        assertEquals(share.findViewById<View>(R.id.imageLayout).height, sharedImage(shadowOf(share).nextStartedActivity).height)
        for (button in listOf(R.id.cancelBtn, R.id.backBtn)) {
            // Built without an imagePath extra; Cancel and Back must each finish the screen.
            val other = Robolectric.buildActivity(ShareActivity::class.java).setup().get()
            other.findViewById<View>(button).performClick()
            assertTrue(other.isFinishing)
        }
    }

    private fun recordVideo(bytes: ByteArray?): Pair<MainActivity, Uri> {
        val activity = signedInMain()
        installApp(MediaStore.ACTION_VIDEO_CAPTURE)
        // Closing the video of milestone5 raises the recording offer, whose positive button starts
        // the video capture.
        playAndClose(activity, R.id.milestone5)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return Pair(activity, capture(activity, bytes))
    }

    @Test
    fun recordedVideoGoesToTheStoryUpdateAndIsShared() {
        // Only story updates added after this count are checked.
        val updates = StandIns.storyUpdates().size
        val recording = "a recorded video".toByteArray()
        val (activity, uri) = recordVideo(recording)

        // The upload runs in the background and reports through a dialog.
        Host.waitUntil { message()?.startsWith("Video shared with your sponsors") == true }
        val update = StandIns.storyUpdates().drop(updates).single()
        // Expects an id formed from the current year and the signed-in account.
        assertEquals("c${Calendar.getInstance().get(Calendar.YEAR)}alice", update["campaign_id"])
        // The update's first media entry holds the uploaded video's URL, and its content must
        // equal the recording.
        val videoUrl = ((update["media"] as List<*>)[0] as Map<*, *>)["video_url"] as String
        assertArrayEquals(recording, URL(videoUrl).readBytes())

        // Accepting the success dialog shares the recorded video itself: same URI, type video/mp4.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var sent: Intent? = null
        Host.waitUntil { sent = shadowOf(activity).nextStartedActivity; sent != null }
        assertEquals(Intent.ACTION_SEND, sent!!.action)
        assertEquals("video/mp4", sent!!.type)
        assertEquals(uri, sent!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun failedVideoUploadShowsItsMessage() {
        // null bytes delete the capture file, so the upload has nothing to send.
        recordVideo(null)
        Host.waitUntil { message()?.startsWith("Uploading video failed") == true }
    }

    @Test
    fun imageFromUrlIsDownloadedAndSharedOrFailureReported() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A CopyOnWriteArrayList lets the wait loop read results whichever thread the callbacks
        // run on.
        val results = CopyOnWriteArrayList<String>()
        val callback = object : ImageShare.ShareCallback {
            override fun success() { results.add("success") }
            override fun failure() { results.add("failure") }
        }
        ImageShare.shareImageFromUrl(activity, Config.SERVERURL + "files/walk-start.png", callback)
        Host.waitUntil { results.size == 1 }
        // Started only after the first result, so the order success then failure is fixed.
        ImageShare.shareImageFromUrl(activity, Config.SERVERURL + "files/missing.png", callback)
        Host.waitUntil { results.size == 2 }

        assertEquals(listOf("success", "failure"), results)
        assertEquals(16, sharedImage(shadowOf(activity).nextStartedActivity).width) // the stand-in's PNG
        // Only the successful download started a share.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
