/*
 * Runs an OAuth authorization-code sign-in through AppAuth, then fetches the user's profile and
 * opens the next screen. Tapping the button hides it and queues initializeAppAuth on a
 * single-thread executor. That step prepares the service configuration and a client ID, builds the
 * request, warms up a custom tab and starts the browser for a result. onActivityResult records the
 * reply, exchanges the code for tokens and calls launchApp. The AtomicReferences and the latch
 * pass the request and tab intent between threads, and onStart skips sign-in when the stored state
 * is already authorized.
 */
package com.obbevel.walkthewall

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.annotation.WorkerThread
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import com.obbevel.walkthewall.network.Me
import com.obbevel.walkthewall.network.NetworkUtils
import com.obbevel.walkthewall.openauth.AuthStateManager
import com.obbevel.walkthewall.openauth.Configuration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.RegistrationRequest
import net.openid.appauth.RegistrationResponse
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Login : AppCompatActivity() {

    // state
    private var mAuthStateManager: AuthStateManager? = null
    private var mConfiguration: Configuration? = null
    /**
     * Single-thread executor for the warm-up and launch tasks; onStop shuts it down and onStart
     * creates a new one.
     */
    var mExecutor: ExecutorService? = null
    private var mAuthService: AuthorizationService? = null
    /**
     * Client ID, request and tab intent are written on one thread and read on another, hence the
     * atomic holders.
     */
    private val mClientId = AtomicReference<String>()
    private val mAuthRequest = AtomicReference<AuthorizationRequest>()
    private val mAuthIntent = AtomicReference<CustomTabsIntent>()
    /**
     * A fresh latch is made for each request; the warm-up task counts it down and doAuth waits on
     * it before starting the browser.
     */
    private var mAuthIntentLatch = CountDownLatch(1)

    // request codes we use when invoking external activities
    private val RC_AUTH = 100

    /**
     * Creates the executor and loads the auth-state and configuration singletons before the click
     * listener can use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        mExecutor = Executors.newSingleThreadExecutor()
        mAuthStateManager = AuthStateManager.getInstance(this)
        mConfiguration = Configuration.getInstance(this)
        setContentView(R.layout.login)
        findViewById<Button>(R.id.login_btn).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                val loginBtn =  findViewById<Button>(R.id.login_btn)
                // The button stays hidden until a failure path shows it again, so the flow cannot
                // be started twice at once.
                loginBtn.visibility = View.GONE
                // initializeAppAuth is marked as worker-thread code, so it goes to the executor
                // rather than running in the click handler.
                mExecutor?.submit(object:Runnable{
                    override fun run() {
                        initializeAppAuth()
                    }

                })
            }
        })

        // A changed configuration makes stored tokens and registrations unusable, so the state is
        // reset before the new configuration is accepted.
        if (mConfiguration?.hasConfigurationChanged() == true) {
            // discard any existing authorization state due to the change of configuration
            Log.i(TAG, "Configuration change detected, discarding old state")
            mAuthStateManager!!.replace(AuthState())
            mConfiguration!!.acceptConfiguration()
        }
    }

    override fun onStart() {
        super.onStart()
        // isDown is true when the executor is null or was shut down in onStop.
        val isDown = mExecutor?.isShutdown ?: true
        if (isDown) {
            mExecutor = Executors.newSingleThreadExecutor()
        }
        val isAuthorized = mAuthStateManager?.getCurrent()?.isAuthorized
        // A null result means there is no manager or current state, and the button's visibility is
        // then left unchanged.
        if (isAuthorized != null) {
            // Only an authorized state under an unchanged configuration skips sign-in; otherwise
            // the button is shown.
            if (mConfiguration?.hasConfigurationChanged() != true && isAuthorized) {
                Log.i(TAG, "User is already authenticated, proceeding to token activity")
                launchApp()
                return
            }
            val loginBtn =  findViewById<Button>(R.id.login_btn)
            loginBtn.visibility = View.VISIBLE
        }

    }

    override fun onStop() {
        super.onStop()
        // shutdownNow drops queued tasks and interrupts a running one, such as doAuth waiting on
        // the latch.
        mExecutor?.shutdownNow()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the AppAuth service along with the activity.
        mAuthService?.dispose()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only uncancelled results for the auth request code that carry data are handled.
        if (resultCode != RESULT_CANCELED && requestCode == RC_AUTH && data != null) {

            val response = AuthorizationResponse.fromIntent(data)
            val ex = AuthorizationException.fromIntent(data)

            // save auth state
            mAuthStateManager?.updateAfterAuthorization(response, ex)

            if (response != null) {
                // Builds the token request from the authorization code in the response.
                val tokenExchangeRequest = response.createTokenExchangeRequest()
                if (tokenExchangeRequest != null) {
                    // A dynamically registered client authenticates with the secret it was given.
                    mAuthService?.performTokenRequest(
                        tokenExchangeRequest,
                        mAuthStateManager!!.getCurrent().clientAuthentication,
                        object : AuthorizationService.TokenResponseCallback {
                            override fun onTokenRequestCompleted(
                                tokenResponse: TokenResponse?,
                                authException: AuthorizationException?
                            ) {

                                // Tokens or the exchange error are merged into the stored auth
                                // state before it is checked for authorization.
                                mAuthStateManager?.updateAfterTokenResponse(tokenResponse, authException)

                                if (tokenResponse != null){
                                    Log.i(TAG, "Auth code-token exchange succeeded")
                                    if ( mAuthStateManager != null && mAuthStateManager?.getCurrent()?.isAuthorized == true) {
                                        launchApp()
                                    }
                                } else {
                                    // On a failed exchange the button is shown so the user can
                                    // sign in again.
                                    Log.i(TAG, "Auth code-token exchange failed")
                                    val loginBtn =  findViewById<Button>(R.id.login_btn)
                                    loginBtn.visibility = View.VISIBLE
                                }
                            }

                        })
                }
            }
        }
    }

    /**
     * Shows the waiting panel, fetches the profile through NetworkUtils and hides the panel in
     * both callbacks.
     */
    private fun getProfileThenLaunch(){
        val waitingPanel = findViewById<View>(R.id.waiting_panel)
        waitingPanel?.visibility = View.VISIBLE


        NetworkUtils.getProfile(object : Callback<Me>{
            override fun onResponse(call: Call<Me>, response: Response<Me>) {
                val waitingPanel = findViewById<View>(R.id.waiting_panel)
                waitingPanel?.visibility = View.GONE
                // A successful status with no body counts as neither success nor failure, so
                // nothing more happens.
                if(response.isSuccessful && response.body() != null) {
                    response.body()?.let {
                        Log.i(TAG, "Got profile from Fundrazr")
                        // Profile fields are copied into Preferences before the next screen is
                        // opened.
                        Preferences().email = it.email
                        Preferences().firstName = it.first_name
                        Preferences().lastName = it.last_name
                        Preferences().profilePic = it.image_url
                        // A saved planned distance above zero goes to MainActivity; zero or less
                        // opens SettingsActivity with FROM set to 0.
                        when {
                            Preferences().plannedDistance > 0 -> {
                                startActivity(Intent(this@Login, MainActivity::class.java))
                            }
                            else -> {
                                val intent = Intent(this@Login, SettingsActivity::class.java)
                                intent.putExtra("FROM", 0)
                                startActivity(intent)
                            }
                        }
                        // Finishing removes the login screen from the back stack.
                        finish()
                    }
                }else {
                    // A non-success reply shows an error dialog and brings back the button for
                    // another attempt.
                    Log.e(TAG, "Get profile failed from Fundrazr ")
                    val builder = AlertDialog.Builder(this@Login)
                    builder.setMessage("Could not connect to authentication service. Please try again later")

                    builder.setNegativeButton(
                        "OK",
                        DialogInterface.OnClickListener { dialog, which -> // User cancelled the dialog
                            dialog.cancel()
                        })
                    val dialog = builder.create()
                    dialog.show()
                    val loginBtn =  findViewById<Button>(R.id.login_btn)
                    loginBtn.visibility = View.VISIBLE
                }
            }
            // Transport failures get the same dialog and button reset as error replies.
            override fun onFailure(call: Call<Me>, t: Throwable) {
                val waitingPanel = findViewById<View>(R.id.waiting_panel)
                waitingPanel?.visibility = View.GONE
                Log.e(TAG, "Get profile failed from Fundrazr " + t.message)

                val builder = AlertDialog.Builder(this@Login)
                builder.setMessage("Could not connect to authentication service")
                builder.setNegativeButton(
                    "OK",
                    DialogInterface.OnClickListener { dialog, which -> // User cancelled the dialog
                        dialog.cancel()
                    })
                val dialog = builder.create()
                dialog.show()
                val loginBtn =  findViewById<Button>(R.id.login_btn)
                loginBtn.visibility = View.VISIBLE
            }
        })
    }

    private fun launchApp(){
        getProfileThenLaunch()
    }

    @WorkerThread
    internal fun initializeAppAuth() {
        Log.i(TAG, "Initializing AppAuth")
        // Each attempt starts with a new service, and the previous request and intent are cleared.
        recreateAuthorizationService()
        // A service configuration already in the auth state is reused, and only the client step
        // remains.
        if (mAuthStateManager?.getCurrent()?.getAuthorizationServiceConfiguration() != null) {
            // configuration is already created, skip to client initialization
            Log.i(TAG, "auth config already established")
            initializeClient()
            return
        }

        // build the authorization service configuration directly
        // from the static configuration values.
        Log.i(TAG, "Creating auth config from res/raw/auth_config.json")
        // Otherwise the authorization, token and registration endpoints come from the static
        // configuration and are stored in a new auth state.
        val config = AuthorizationServiceConfiguration(
            mConfiguration?.authEndpointUri ?: Uri.parse(""),
            mConfiguration?.tokenEndpointUri ?: Uri.parse(""),
            mConfiguration?.registrationEndpointUri ?: Uri.parse(""))

        mAuthStateManager?.replace(AuthState(config))
        initializeClient()
    }

    /**
     * Initiates a dynamic registration request if a client ID is not provided by the static
     * configuration.
     */
    @WorkerThread
    private fun initializeClient() {
        // Client IDs are chosen in order: the static ID, then one from a stored registration, then
        // a new dynamic registration.
        if (mConfiguration?.clientId != null) {
            // use a statically configured client ID
            val clientId = mConfiguration?.clientId
            Log.i(TAG, "Using static client ID: $clientId")
            // initialize app auth using the client ID

            mClientId.set(clientId)
            // Request building is passed to the main thread.
            runOnUiThread(object:Runnable{
                override fun run() {
                    initializeAuthRequest()
                }

            })
            return
        }

        // A stored registration response is reused only when it carries a client ID; otherwise
        // registration runs again.
        val lastResponse = mAuthStateManager?.getCurrent()?.lastRegistrationResponse
        if (lastResponse != null) {
            // If a registration response with a client ID is present in the auth
            // state, re-use the same client ID.
            val clientId = lastResponse.clientId
            if (clientId != null) {
                Log.i(TAG, "Using dynamic client ID: $clientId")
                // initialize app auth using the client ID


                mClientId.set(clientId)
                runOnUiThread(object:Runnable{
                    override fun run() {
                        initializeAuthRequest()
                    }

                })
                return
            }
        }

        // Dynamically register a client - no existing registration response was supplied, or the
        // registration response that was supplied did not contain a client ID.
        Log.i(TAG, "Dynamically registering client")

        // The registration asks for client_secret_basic token authentication with the configured
        // redirect URI; with no service configuration the request is null and nothing is sent.
        val request = mAuthStateManager?.getCurrent()?.authorizationServiceConfiguration?.let {
            RegistrationRequest.Builder(
                it, listOf(mConfiguration?.redirectUri ?: Uri.parse("")))
        }?.setTokenEndpointAuthenticationMethod("client_secret_basic")
            ?.build()

        if (request != null) {
            mAuthService?.performRegistrationRequest(request, object :
                AuthorizationService.RegistrationResponseCallback {
                override fun onRegistrationRequestCompleted(
                    regResponse: RegistrationResponse?,
                    ex: AuthorizationException?
                ) {
                    handleRegistrationResponse(regResponse, ex)
                }
            })
        }
    }

    /**
     * Handles the registration response, extracting the client ID and proceeding to initialize
     * AppAuth.
     */
    private fun handleRegistrationResponse(
        response: RegistrationResponse?,
        ex: AuthorizationException?
    ) {
        // The outcome is recorded first, so a failed registration also updates the stored state.
        mAuthStateManager?.updateAfterRegistration(response, ex)
        if (response == null) {
            Log.i(TAG, "Failed to dynamically register client", ex)
            // unrecoverable error - must restart the authorization process from the beginning, so
            // the button that onClick hid is shown again.
            findViewById<Button>(R.id.login_btn).visibility = View.VISIBLE
            return
        }
        Log.i(TAG, "Dynamically registered client: " + response.clientId)

        // proceed to initializing AppAuth with the new client ID


        mClientId.set(response.clientId)
        // Continues directly with the new client ID.
        initializeAuthRequest()
    }

    /**
     * Waits for the warmed-up custom tab intent, then launches the authorization request.
     */

    private fun doAuth() {
        try {
            // If interrupted, the wait ends early, and the browser intent is still requested.
            mAuthIntentLatch.await()
        } catch (ex: InterruptedException) {
            Log.w(TAG, "Interrupted while waiting for auth intent")
        }

        // Combines the request and the warmed-up tab intent; the reply returns to onActivityResult
        // under RC_AUTH.
        startActivityForResult(
            mAuthService!!.getAuthorizationRequestIntent(
                mAuthRequest.get(), mAuthIntent.get()),
            RC_AUTH
        )
    }

    private fun recreateAuthorizationService() {
        // The old service is disposed before being replaced.
        if (mAuthService != null) {
            Log.i(TAG, "Discarding existing AuthService instance")
            mAuthService?.dispose()
        }
        mAuthService = createAuthorizationService()
        // Clearing these prevents a stale request or intent from a previous attempt being reused.
        mAuthRequest.set(null)
        mAuthIntent.set(null)
    }

    private fun createAuthorizationService() : AuthorizationService? {
        Log.i(TAG, "Creating authorization service")
        // Returns null when there is no configuration or connection builder; otherwise the service
        // uses that builder for its connections.
        return mConfiguration?.connectionBuilder?.let {
            val builder = AppAuthConfiguration.Builder()
            builder.setConnectionBuilder(it)
            return@let AuthorizationService(this, builder.build())
        }
    }

    /**
     * Builds the authorization request, warms up the browser and starts the
     * authorization on the executor.
     */
    private fun initializeAuthRequest() {


        // An empty login hint builds the request without one.
        createAuthRequest("")
        // Warm-up reads the request's URI, so it must follow createAuthRequest.
        warmUpBrowser()
        // On the single-thread executor doAuth queues behind the warm-up task, and the latch also
        // holds it until the intent is set.
        mExecutor?.submit(object:Runnable{
            override fun run() {
                doAuth()
            }

        })
    }

    /**
     * Initiates a background warmup of the custom tab to improve user experience.
     */
    private fun warmUpBrowser() {
        // The latch is replaced before the warm-up task is queued, so doAuth waits on this
        // attempt's latch.
        mAuthIntentLatch = CountDownLatch(1)
        mExecutor!!.execute(object: Runnable{
            override fun run() {

                Log.i(TAG, "Warming up browser instance for auth request")
                // Prepares a custom tab builder for the request URI.
                val intentBuilder = mAuthService?.createCustomTabsIntentBuilder(mAuthRequest.get().toUri())

                mAuthIntent.set(intentBuilder?.build())
                // Releases doAuth once the intent is stored, even when the builder was null.
                mAuthIntentLatch.countDown()
            }

        })
    }

    private fun createAuthRequest(loginHint: String){
        Log.i(TAG, "Creating auth request for login hint: $loginHint")
        // Without a service configuration nothing is built, and mAuthRequest keeps its previous
        // value.
        val authConfig = mAuthStateManager?.getCurrent()?.authorizationServiceConfiguration ?: return
        // Requests an authorization code for the chosen client ID, redirect URI and configured
        // scope.
        val authRequestBuilder = AuthorizationRequest.Builder(
            authConfig,
            mClientId.get(),
            ResponseTypeValues.CODE,
            mConfiguration?.redirectUri ?: Uri.parse("")
        )


            .setScope(mConfiguration?.scope)

        // A hint is added only when non-empty; initializeAuthRequest always passes an empty one.
        if (!TextUtils.isEmpty(loginHint)) {
            authRequestBuilder.setLoginHint(loginHint)
        }

        // Stores the request so the warm-up and doAuth can read it.
        mAuthRequest.set(authRequestBuilder.build())

    }

    companion object {
        /**
         * Log tag used by every message in this activity.
         */
        private val TAG = "LoginActivity"

        private val EXTRA_FAILED = "failed"

    }
}
