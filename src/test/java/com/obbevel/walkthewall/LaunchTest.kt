/*
 * Starts whatever activity the package's launch intent names and checks that it is Login, with its
 * login button visible and labelled.
 */
package com.obbevel.walkthewall

import android.app.Activity
import android.view.View
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launcherShowsLoginWithItsButton() {
        val context = RuntimeEnvironment.getApplication()
        // Going through the launch intent checks the manifest's launcher entry, not just the Login
        // class.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        // setup runs create, start and resume, so the layout is inflated before the checks.
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()

        assertEquals(Login::class.java, activity.javaClass)
        val button = activity.findViewById<Button>(R.id.login_btn)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals("Log in with Fundrazr", button.text.toString())
    }
}
