/*
 * Robolectric tests of the Login screen. A full sign-in through Host is expected to store the
 * access token and the profile in Preferences, open SettingsActivity for first-time setup and
 * finish Login. A failed profile request is expected to raise an error dialog and show the login
 * button again.
 */
package com.obbevel.walkthewall

import android.view.View
import android.widget.Button
import com.obbevel.walkthewall.openauth.AuthStateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Before
    fun setUp() = Host.start()

    @Test
    fun loginStoresTokenAndProfileThenOpensSetup() {
        val (login, next) = Host.signInThroughLogin()

        assertNotNull(AuthStateManager.getInstance(login).current.accessToken)
        val preferences = Preferences()
        assertEquals("Alice", preferences.firstName)
        assertEquals("Walker", preferences.lastName)
        assertEquals("alice@example.org", preferences.email)
        assertTrue(preferences.profilePic.endsWith("avatar-alice.png"))
        assertEquals(SettingsActivity::class.java.name, next.component!!.className)
        assertEquals(0, next.getIntExtra("FROM", -1))
        assertTrue(login.isFinishing)
    }

    @Test
    fun profileFailureShowsItsDialogAndTheButtonAgain() {
        // No sign-in is played here: Login starts with a stored token that the server rejects. The
        // dialog is polled for because it appears only once that failed request has come back.
        Host.storeToken("a-token-the-server-does-not-know")
        val login = Robolectric.buildActivity(Login::class.java).setup().get()

        Host.waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Could not connect to authentication service. Please try again later",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertEquals(View.VISIBLE, login.findViewById<Button>(R.id.login_btn).visibility)
    }
}
