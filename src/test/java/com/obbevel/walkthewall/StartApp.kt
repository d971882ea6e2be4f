/*
 * Plays one run of the app from its launcher intent: Login, then setup with a 10 km distance, then
 * MainActivity, each built from the intent the screen before it started. The qualifiers fix the
 * screen size, and native graphics mode lets drawToBitmap produce real pixels for the saved
 * images.
 */
package com.obbevel.walkthewall

import android.app.Activity
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.drawToBitmap
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import android.graphics.Bitmap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app as a phone would, against the stand-ins. Only the host's part is played
 * here: the browser of the sign-in flow and the user's taps. Prints each screen, saves it as PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {

    @Test
    fun start() {
        Host.start()
        val app = Host.app
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val login = Robolectric.buildActivity(Login::class.java, launch).setup().get()
        show("login", login)

        val (_, setupIntent) = Host.signInThroughLogin(login)
        val setup = Robolectric.buildActivity(SettingsActivity::class.java, setupIntent).setup().get()
        setup.findViewById<EditText>(R.id.distance_edit).setText("10")
        show("setup", setup)
        setup.findViewById<Button>(R.id.save_btn).performClick()

        // The location service is provided before MainActivity is built, in the same order that
        // WalkTest's setUp uses.
        Host.provideLocationService()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(setup).nextStartedActivity).setup().get()
        // The main screen fills in as its data arrives, and these three checks mark it as loaded;
        // a capture taken earlier would show it empty.
        Host.waitUntil { main.findViewById<TextView>(R.id.stats_text).text.isNotEmpty() &&
                main.findViewById<RecyclerView>(R.id.walkingforme_rv).adapter != null &&
                main.findViewById<RecyclerView>(R.id.photos_rv).adapter != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the stats line fades in
        show("main", main)
    }

    private fun show(name: String, activity: Activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // a few frames: layout and draw
        println("== $name screen (${activity.javaClass.simpleName})")
        printTexts(activity.window.decorView)
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   saved ${file.path}")
    }

    private fun printTexts(view: View) {
        // An invisible view that is still animating, such as one fading in, is still walked; any
        // other invisible view is skipped along with all its children.
        if (view.visibility != View.VISIBLE && view.animation == null) return
        // Runs of two or more whitespace characters become " | " so each text prints on one line,
        // e.g. "Raised\n\nSponsors" prints as "Raised | Sponsors", while a single newline is kept.
        if (view is TextView && view.text.isNotBlank()) println("   ${view.text.toString().replace(Regex("\\s{2,}"), " | ")}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
