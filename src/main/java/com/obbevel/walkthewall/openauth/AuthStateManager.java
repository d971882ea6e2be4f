/*
 * Loads the AuthState lazily from storage on the first getCurrent and writes it back as JSON on
 * every replace, so memory and storage change together. The update methods take the current state,
 * apply an AppAuth response to it and save it through replace. getInstance keeps only the
 * application context, so the singleton holds no activity.
 */
package com.obbevel.walkthewall.openauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Holds the process's one AuthState and keeps it across restarts in SharedPreferences as its JSON.
 */
public class AuthStateManager {

    private static final String TAG = "AuthStateManager";
    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "state";

    private static AuthStateManager sInstance;

    private final SharedPreferences mPrefs;
    private AuthState mCurrentAuthState;

    private AuthStateManager(Context context) {
        mPrefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AuthStateManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AuthStateManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized AuthState getCurrent() {
        if (mCurrentAuthState == null) {
            mCurrentAuthState = readState();
        }
        return mCurrentAuthState;
    }

    /**
     * commit writes synchronously before the in-memory state changes, so a later process sees what
     * getCurrent returned.
     */
    public synchronized AuthState replace(AuthState state) {
        mPrefs.edit().putString(KEY_STATE, state.jsonSerializeString()).commit();
        mCurrentAuthState = state;
        return state;
    }

    /**
     * The exception is passed into the state along with the response, and the result is saved
     * either way.
     */
    public AuthState updateAfterAuthorization(AuthorizationResponse response, AuthorizationException ex) {
        AuthState current = getCurrent();
        current.update(response, ex);
        return replace(current);
    }

    public AuthState updateAfterTokenResponse(TokenResponse response, AuthorizationException ex) {
        AuthState current = getCurrent();
        current.update(response, ex);
        return replace(current);
    }

    public AuthState updateAfterRegistration(RegistrationResponse response, AuthorizationException ex) {
        AuthState current = getCurrent();
        // A failed registration returns the current state unchanged and writes nothing.
        if (ex != null) {
            return current;
        }
        current.update(response);
        return replace(current);
    }

    private AuthState readState() {
        String json = mPrefs.getString(KEY_STATE, null);
        // No stored state, as after first install, gives an empty AuthState.
        if (json == null) {
            return new AuthState();
        }
        try {
            // A stored value that fails to parse is logged and replaced in memory by an empty
            // state. The unreadable text stays in storage until the next replace.
            return AuthState.jsonDeserialize(json);
        } catch (JSONException ex) {
            Log.w(TAG, "Failed to read the stored AuthState, discarding it", ex);
            return new AuthState();
        }
    }
}
