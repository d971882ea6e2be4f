package com.obbevel.walkthewall

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import android.widget.Button
import com.obbevel.walkthewall.location.LocationUpdatesService
import com.obbevel.walkthewall.openauth.AuthStateManager
import com.obbevel.walkthewall.openauth.Configuration
import java.net.HttpURLConnection
import java.time.Duration
import java.net.URL
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import standins.StandIns

/**
 * The host's part in the tests: the stand-in servers, the browser of the sign-in flow, waiting for
 * background work that posts back to the main looper.
 */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the stand-ins and forgets the previous test's sign-in, which lives in process-wide
     * singletons. Frames run only as the clock moves, so the endless marquee can't hold up idling.
     */
    fun start() {
        ShadowChoreographer.setPaused(true)
        StandIns.startOnce()
        AuthStateManager.getInstance(app).replace(AuthState())
    }

    fun waitUntil(seconds: Int = 15, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** The phone binds MainActivity to the real LocationUpdatesService. */
    fun provideLocationService(): LocationUpdatesService {
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        val component = ComponentName(app, LocationUpdatesService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent()))
        return service
    }

    /** Installs a browser app, which AppAuth needs before it opens the sign-in page. */
    fun installBrowser() {
        val pm = shadowOf(app.packageManager)
        val info = PackageInfo()
        info.packageName = "host.browser"
        info.signatures = arrayOf(Signature("00"))
        pm.installPackage(info)
        val component = ComponentName("host.browser", "host.browser.Browser")
        pm.addActivityIfNotPresent(component)
        val filter = IntentFilter(Intent.ACTION_VIEW)
        filter.addCategory(Intent.CATEGORY_BROWSABLE)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        filter.addDataScheme("http")
        filter.addDataScheme("https")
        pm.addIntentFilterForActivity(component, filter)
    }

    /**
     * Taps Login's button and plays the browser: follows the authorization URL the app opens and
     * hands the redirect back. Returns the screen Login starts once the profile is stored.
     */
    fun signInThroughLogin(login: Login = Robolectric.buildActivity(Login::class.java).setup().get()): Pair<Login, Intent> {
        installBrowser()
        login.findViewById<Button>(R.id.login_btn).performClick()
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        waitUntil { started = shadowOf(login).nextStartedActivityForResult; started != null }
        shadowOf(login).nextStartedActivity // the same start, in the plain list
        val request = AuthorizationRequest.jsonDeserialize(started!!.intent.getStringExtra("authRequest")!!)
        val redirect = follow(request.toUri().toString())
        val response = AuthorizationResponse.Builder(request).fromUri(Uri.parse(redirect)).build()
        shadowOf(login).receiveResult(started!!.intent, Activity.RESULT_OK, response.toIntent())
        var next: Intent? = null
        waitUntil { next = shadowOf(login).nextStartedActivity; next != null }
        return Pair(login, next!!)
    }

    /** The Location that the authorization endpoint answers with. */
    fun follow(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        assertEquals(302, connection.responseCode)
        return connection.getHeaderField("Location")
    }

    /** Signs the account in with the stand-in directly and stores the token, as a finished Login would. */
    fun signIn(account: String) {
        val configuration = Configuration.getInstance(app)
        val code = Uri.parse(follow(configuration.authEndpointUri.toString() +
                "?response_type=code&redirect_uri=${configuration.redirectUri}&login_hint=$account")).getQueryParameter("code")
        val connection = URL(configuration.tokenEndpointUri.toString()).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write("grant_type=authorization_code&code=$code".toByteArray()) }
        val token = Regex("\"access_token\":\"([^\"]+)\"").find(connection.inputStream.reader().readText())!!.groupValues[1]
        storeToken(token)
    }

    fun storeToken(token: String) {
        val configuration = Configuration.getInstance(app)
        val serviceConfiguration = AuthorizationServiceConfiguration(configuration.authEndpointUri, configuration.tokenEndpointUri)
        val request = TokenRequest.Builder(serviceConfiguration, configuration.clientId)
            .setGrantType("authorization_code").setAuthorizationCode("code").setRedirectUri(configuration.redirectUri).build()
        val state = AuthState(serviceConfiguration)
        state.update(TokenResponse.Builder(request).setAccessToken(token).setTokenType("Bearer").build(), null)
        AuthStateManager.getInstance(app).replace(state)
        configuration.acceptConfiguration()
    }
}
