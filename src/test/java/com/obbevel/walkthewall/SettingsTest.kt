/*
 * Robolectric tests of SettingsActivity in its two modes, chosen by the FROM extra of the opening
 * intent. The first test runs first-time setup from a refused save to a saved distance that opens
 * MainActivity. The second opens the screen as a profile showing fundraising figures, then logs
 * out.
 */
package com.obbevel.walkthewall

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.obbevel.walkthewall.openauth.AuthStateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * A fresh Preferences instance is made for each write and read, both here and in the tests,
     * which rely on every instance sharing the same stored values.
     */
    @Before
    fun setUp() {
        Host.start()
        Host.signIn("u-alice")
        Preferences().firstName = "Alice"
        Preferences().email = "alice@example.org"
    }

    @Test
    fun firstSetupRefusesAnEmptyDistanceThenSavesItAndOpensTheMainScreen() {
        // FROM 0 is first-time setup, the value SignInTest expects Login to pass on; FROM 1, in
        // the next test, opens the screen from the main screen.
        val intent = Intent(Host.app, SettingsActivity::class.java).putExtra("FROM", 0)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        assertEquals("Alice", settings.findViewById<TextView>(R.id.first_name_text).text.toString())
        assertEquals("alice@example.org", settings.findViewById<TextView>(R.id.email_text).text.toString())
        val save = settings.findViewById<Button>(R.id.save_btn)

        save.performClick()
        assertEquals("Please enter the distance you plan to walk", ShadowToast.getTextOfLatestToast())
        assertFalse(settings.isFinishing)
        // A refused save writes nothing: the planned distance still reads the 0.0 it had before
        // any text was entered.
        assertEquals(0.0, Preferences().plannedDistance, 0.0)

        settings.findViewById<EditText>(R.id.distance_edit).setText("12.5")
        settings.findViewById<RadioButton>(R.id.mi_radio).isChecked = true
        save.performClick()
        assertEquals(12.5, Preferences().plannedDistance, 0.0)
        assertEquals("mi", Preferences().plannedDistanceUnits)
        assertEquals(MainActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun profileFromTheMainScreenShowsTheFiguresAndLogoutResetsEverything() {
        // The 10.0 gives logout a value to reset. The figures arrive as ready-made strings in the
        // Raised and Sponsors extras, which the screen is expected only to prefix with a label.
        Preferences().plannedDistance = 10.0
        val intent = Intent(Host.app, SettingsActivity::class.java)
            .putExtra("FROM", 1).putExtra("Raised", "216 CAD").putExtra("Sponsors", "4")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val raised = settings.findViewById<TextView>(R.id.raised_text)
        assertEquals(View.VISIBLE, raised.visibility)
        assertEquals("Raised: 216 CAD", raised.text.toString())
        assertEquals("Sponsors: 4", settings.findViewById<TextView>(R.id.sponsors_text).text.toString())

        settings.findViewById<Button>(R.id.logout_btn).performClick()
        assertEquals("", Preferences().firstName)
        assertEquals(0.0, Preferences().plannedDistance, 0.0)
        assertNull(AuthStateManager.getInstance(settings).current.accessToken)
        assertEquals(Login::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }
}
