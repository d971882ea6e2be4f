/*
 * Robolectric tests of walk tracking in MainActivity and LocationUpdatesService, using simulated
 * GPS positions on a 10 km plan. start builds the screen, waits for its milestones and taps the
 * start button. walkTo feeds one position and, when it should count, waits until Preferences holds
 * it as the previous location, so assertions see a settled distance. The tests cover counting and
 * milestones, pause and resume, completion while the screen is stopped, receiver registration and
 * a refused location permission.
 */
package com.obbevel.walkthewall

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.obbevel.walkthewall.location.LocationUpdatesService
import java.time.Duration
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
class WalkTest {
    /**
     * These are getters, not stored values, so every use reaches the application and services of
     * the test now running, which setUp creates anew through Host.start.
     */
    private val app get() = Host.app
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    private lateinit var service: LocationUpdatesService
    private var time = 0L

    @Before
    fun setUp() {
        // The previous test's activity is still registered with this process-wide singleton.
        ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false) // as on a device
        Host.start()
        Host.signIn("u-alice")
        Preferences().plannedDistance = 10.0
        Preferences().plannedDistanceUnits = "km"
        service = Host.provideLocationService()
    }

    /**
     * Grants fine location before setup so the activity holds it from the start. Waits for six
     * milestones so the tap does not run ahead of them, and returns the controller so a test can
     * drive the lifecycle.
     */
    private fun start(grant: Boolean = true) = Robolectric.buildActivity(MainActivity::class.java).also {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        it.setup()
        Host.waitUntil { it.get().milestones.size == 6 }
        it.get().findViewById<Button>(R.id.getStartedBtn).performClick()
        settle()
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** A fix [km] north of 10°N; waits for it to be stored when [counted]. */
    private fun walkTo(km: Double, counted: Boolean = true) {
        // Each call moves a shared clock on by one minute so positions arrive in time order.
        // Latitude is 10 + km / 110.6, so 2.6 km gives about 10.02351; every position is measured
        // from 10°N, not from the last one.
        time += 60_000
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = 10 + km / 110.6
        fix.longitude = 20.0
        fix.accuracy = 5f
        fix.time = time
        fix.elapsedRealtimeNanos = time * 1_000_000
        gps.simulateLocation(fix)
        // An uncounted position, as while paused or past the goal, has no stored location to wait
        // for, so the looper is just run for a second.
        if (counted) Host.waitUntil { Preferences().previousLocation.latitude == fix.latitude } else settle()
    }

    private fun <T : View> MainActivity.view(id: Int) = findViewById<T>(id)

    @Test
    fun walkCountsFixesPassesAMilestoneOncePausesAndReanchors() {
        val main = start().get()
        assertTrue(Preferences().walkStartDate.time > 0)
        assertEquals("Pause Walk", main.view<Button>(R.id.getStartedBtn).text)
        assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
        assertNotNull(shadowOf(service).lastForegroundNotification)

        walkTo(0.0)
        assertEquals(0.0, Preferences().distance, 0.0)
        // This is 2.6 km of the 10 km plan: 2600 / 10000 gives 26%, and the first milestone is
        // expected to be passed, with its notification 1.
        walkTo(2.6)
        assertEquals(2600.0, Preferences().distance, 10.0)
        assertEquals("26%", main.view<TextView>(R.id.percentCompleteLabel).text)
        assertEquals(26, main.view<ProgressBar>(R.id.progressBar).progress)
        assertEquals("2.60/10.00km", main.view<TextView>(R.id.distanceCompleted).text)
        assertEquals(View.VISIBLE, main.view<Button>(R.id.milestone1).visibility)
        assertEquals(View.GONE, main.view<Button>(R.id.milestone2).visibility)
        assertEquals(R.drawable.map_7, shadowOf(main.view<ImageView>(R.id.map_image).drawable).createdFromResId)
        assertEquals("Nice work!", shadowOf(notifications).getNotification(1).extras.getString("android.title"))
        assertEquals(View.VISIBLE, main.view<View>(R.id.mainVideoView).visibility)

        // With notification 1 cancelled, a further 200 m shows that the milestone passed at 2.6 km
        // does not notify again.
        notifications.cancel(1)
        walkTo(2.8)
        assertNull(shadowOf(notifications).getNotification(1))

        main.view<View>(R.id.playPauseBtn).performClick()
        settle()
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
        assertEquals(View.VISIBLE, main.view<View>(R.id.mapOverView).visibility)
        assertEquals(View.GONE, main.view<View>(R.id.addPhoto).visibility)
        val paused = Preferences().distance
        walkTo(4.0, counted = false)
        assertEquals(paused, Preferences().distance, 0.0)

        // After resuming, the first position only re-anchors, so the jump made while paused is not
        // counted; the 500 m from 5.0 to 5.5 km is.
        main.view<View>(R.id.playPauseBtn).performClick()
        walkTo(5.0)
        assertEquals(paused, Preferences().distance, 0.0)
        walkTo(5.5)
        assertEquals(paused + 500, Preferences().distance, 10.0)
    }

    @Test
    fun fifthStagePassedInTheBackgroundCompletesTheWalkAndReportsIt() {
        val controller = start()
        walkTo(0.0)
        // The activity stays stopped for the rest of the walk, so counting, completion and the
        // final report all happen with the screen in the background.
        controller.pause().stop()
        walkTo(3.0)
        walkTo(9.6) // reported, as is every further kilometre; the last half is reported on completion
        assertEquals(9600.0, Preferences().distance, 10.0)
        // Past 10 km the walk is over, so this position is waited on through walkComplete rather
        // than previousLocation.
        walkTo(10.1, counted = false)
        Host.waitUntil { Preferences().walkComplete }
        assertEquals(5, controller.get().stageVideoToPlay)
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty() && shadowOf(service).isStoppedBySelf)
        Host.waitUntil { StandIns.distanceOf("u-alice") == Preferences().distance }

        val main = controller.restart().resume().get()
        assertEquals("You've completed your walk, logout to reset", main.view<TextView>(R.id.notStartedYetLabel).text)
        assertEquals(View.GONE, main.view<View>(R.id.getStartedBtn).visibility)
        assertEquals(View.VISIBLE, main.view<View>(R.id.mainVideoView).visibility)
    }

    @Test
    fun theLocationReceiverIsRegisteredOnceAndLetGoWithTheScreen() {
        val controller = start()
        controller.pause().resume()
        settle()
        assertEquals(1, locationReceivers())
        controller.pause().stop().destroy()
        assertEquals(0, locationReceivers())
    }

    /**
     * Reads LocalBroadcastManager's private mActions map, which maps each action to its registered
     * entries, and counts those for ACTION_BROADCAST; an action with no entries counts as 0.
     */
    private fun locationReceivers() = ReflectionHelpers.getField<HashMap<String, ArrayList<*>>>(
        LocalBroadcastManager.getInstance(app), "mActions")[LocationUpdatesService.ACTION_BROADCAST]?.size ?: 0

    @Test
    fun refusedPermissionShowsTheMessageAndDoesNotTrack() {
        // The denial is delivered by calling onRequestPermissionsResult directly, with DENIED for
        // every permission that was asked for.
        val main = start(grant = false).get()
        val request = shadowOf(main).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })

        assertEquals("Could not get needed permissions", ShadowToast.getTextOfLatestToast())
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        assertNull(shadowOf(service).lastForegroundNotification)
    }
}
