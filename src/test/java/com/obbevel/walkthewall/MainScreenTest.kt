/*
 * Drives a full sign-in through Login into MainActivity. It checks the main screen against data
 * fetched directly from the same servers: the rotating statistics line, the walker's own metric,
 * the marquee, the photos and the walking-for-me list. It then checks photo paging, the dot
 * indicator and the video cell's player, and that leaving the screen releases that player.
 */
package com.obbevel.walkthewall

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.obbevel.walkthewall.network.Photo
import com.obbevel.walkthewall.network.Stats
import com.obbevel.walkthewall.openauth.AuthStateManager
import java.net.URL
import java.time.Duration
import java.util.Calendar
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

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Resets the servers and the process-wide sign-in before each test.
     */
    @Before
    fun setUp() = Host.start()

    @Test
    fun signedInWalkerSeesStatsMetricsPhotosAndWalkingForMe() {
        Preferences().plannedDistance = 10.0
        val (_, next) = Host.signInThroughLogin()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Registered before the activity is built, so a bind during setup reaches the real
        // service.
        Host.provideLocationService()
        val controller = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        val activity = controller.get()
        val statsText = activity.findViewById<TextView>(R.id.stats_text)
        val photos = activity.findViewById<RecyclerView>(R.id.photos_rv)
        val walkingForMe = activity.findViewById<RecyclerView>(R.id.walkingforme_rv)
        // Stats and both lists load in the background. Waiting until all three have content avoids
        // asserting on an empty screen.
        Host.waitUntil { statsText.text.isNotEmpty() && photos.childCount > 0 && walkingForMe.childCount > 0 }

        // What the stand-ins hold for this year's event and last year's photos.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val stats = Gson().fromJson(fetch("${Config.FUNDRAZRURL}events/walkthewall-$year/stats"), Stats::class.java)
        val lastYearPhotos = Gson().fromJson(fetch("${Config.SERVERURL}assets/photos/lastYear"), Array<Photo>::class.java)
        // The first fundraiser entry is taken to be the signed-in walker.
        val mine = stats.fundraisers[0]

        // The distance is matched with \d+ rather than a fixed value; walker count and total
        // raised come from the fetched stats.
        assertTrue(statsText.text.toString(), statsText.text.matches(Regex(
            "Globally, ${stats.fundraiser_count} walkers have walked \\d+ km and raised ${stats.total_raised.toInt()} CAD")))
        assertEquals("Alice Walker, you have raised ${mine.referred_total_raised.toInt()} CAD from " +
                "${mine.referred_contribution_count.toInt()} donors!", activity.metrics[1].text)
        val marquee = activity.findViewById<TextView>(R.id.combinedMetrics)
        assertTrue(marquee.text.startsWith(stats.educationMetric() + " hours of Special Education"))
        assertTrue(marquee.text.contains(stats.therapyMetric() + " hrs of Life-Optimizing Physical Therapy"))
        // A marquee TextView scrolls only while it is selected.
        assertTrue(marquee.isSelected)
        assertEquals(lastYearPhotos.size, photos.adapter!!.itemCount)
        assertEquals(4, walkingForMe.adapter!!.itemCount)
        val firstCell = walkingForMe.findViewHolderForAdapterPosition(0) as WalkingmeViewHolder
        assertEquals("Walking for Grandpa", firstCell.title.text.toString())

        // One photo at a time: the buttons step through them, each shown whole; Previous stops at the first.
        val photoLayout = photos.layoutManager as LinearLayoutManager
        // Next twice reaches 2, Previous twice returns to 0, and one more Previous stays at 0.
        // When the first, first completely and last visible positions are all equal, exactly one
        // whole photo is showing.
        for ((button, shown) in listOf(R.id.nextPhotoBtn to 1, R.id.nextPhotoBtn to 2, R.id.prevPhotoBtn to 1,
                R.id.prevPhotoBtn to 0, R.id.prevPhotoBtn to 0)) {
            activity.findViewById<Button>(button).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertEquals(listOf(shown, shown, shown), listOf(photoLayout.findFirstVisibleItemPosition(),
                photoLayout.findFirstCompletelyVisibleItemPosition(), photoLayout.findLastVisibleItemPosition()))
        }

        // The walking-for-me item brought into view has its own dot marked.
        val dots = walkingForMe.getItemDecorationAt(walkingForMe.itemDecorationCount - 1)
        // The last decoration is taken to be the dot indicator. This Canvas only records each
        // circle's colour, so the index of the dark grey one is the marked dot, or -1 if none is
        // marked.
        fun markedDot(): Int {
            val colors = ArrayList<Int>()
            dots.onDrawOver(object : Canvas() {
                override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { colors.add(paint.color) }
            }, walkingForMe, RecyclerView.State())
            return colors.indexOf(Color.DKGRAY)
        }
        // Positions 1, 2 and back to 0 check both scroll directions.
        for (item in listOf(1, 2, 0)) {
            walkingForMe.smoothScrollToPosition(item)
            Host.waitUntil { walkingForMe.scrollState == RecyclerView.SCROLL_STATE_IDLE }
            assertEquals(item, markedDot())
        }
        walkingForMe.scrollToPosition(2)
        Host.waitUntil { walkingForMe.findViewHolderForAdapterPosition(2) != null }
        val videoView = (walkingForMe.findViewHolderForAdapterPosition(2) as WalkingmeViewHolder).playerView
        assertNotNull(videoView.player)

        // After its fade in and out the rotating line moves on to the walker's own figures.
        Host.waitUntil(seconds = 60) { statsText.text.toString() == activity.metrics[1].text }

        // Leaving the screen stops and releases the video cell's player.
        controller.pause().stop().destroy()
        // After pause, stop and destroy, the cell's player must be detached.
        assertNull(videoView.player)
    }

    private fun fetch(url: String): String {
        val connection = URL(url).openConnection()
        // Sends the stored AuthState's access token as a bearer token.
        connection.setRequestProperty("Authorization", "Bearer " + AuthStateManager.getInstance(Host.app).current.accessToken)
        return connection.getInputStream().reader().readText()
    }
}
