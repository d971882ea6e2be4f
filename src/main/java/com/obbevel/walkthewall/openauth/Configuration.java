/*
 * Reads the whole auth_config.json raw resource once per process, keeps its text and exposes the
 * parsed client id, scope, redirect URI, endpoints and HTTPS setting. Endpoint paths in the file
 * are joined onto Config.FUNDRAZRURL. hasConfigurationChanged compares the current text with the
 * text last saved by acceptConfiguration, so callers can notice a new file. getConnectionBuilder
 * picks the connection factory from the HTTPS flag.
 */
package com.obbevel.walkthewall.openauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obbevel.walkthewall.Config;
import com.obbevel.walkthewall.R;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The sign-in settings read from res/raw/auth_config.json. Endpoints are resolved against the
 * Fundrazr base URL; the last accepted file is remembered so that a change can be detected.
 */
public final class Configuration {

    private static final String PREFS_NAME = "config";
    private static final String KEY_LAST_CONFIG = "lastConfig";

    private static Configuration sInstance;

    private final SharedPreferences mPrefs;
    private final String mConfigJson;

    private String mClientId;
    private String mScope;
    private Uri mRedirectUri;
    private Uri mAuthEndpointUri;
    private Uri mTokenEndpointUri;
    private Uri mRegistrationEndpointUri;
    private boolean mHttpsRequired;

    public static synchronized Configuration getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Configuration(context.getApplicationContext());
        }
        return sInstance;
    }

    private Configuration(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The \A delimiter matches only at the start of input, so next() returns the entire file
        // as one token. An empty file gives "", which JSONObject rejects.
        try (InputStream in = context.getResources().openRawResource(R.raw.auth_config);
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            mConfigJson = scanner.hasNext() ? scanner.next() : "";
            JSONObject json = new JSONObject(mConfigJson);
            // An absent or an empty client_id both end up as null.
            mClientId = json.optString("client_id", null);
            if (mClientId != null && mClientId.isEmpty()) {
                mClientId = null;
            }
            // authorization_scope and redirect_uri are required: getString throws, and that
            // becomes the IllegalStateException below.
            mScope = json.getString("authorization_scope");
            mRedirectUri = Uri.parse(json.getString("redirect_uri"));
            mAuthEndpointUri = endpoint(json, "authorization_endpoint_uri");
            mTokenEndpointUri = endpoint(json, "token_endpoint_uri");
            mRegistrationEndpointUri = endpoint(json, "registration_endpoint_uri");
            // HTTPS stays required unless the file sets https_required to false.
            mHttpsRequired = json.optBoolean("https_required", true);
        } catch (IOException | JSONException ex) {
            throw new IllegalStateException("res/raw/auth_config.json could not be read", ex);
        }
    }

    private static Uri endpoint(JSONObject json, String name) throws JSONException {
        String value = json.optString(name, "");
        if (value.isEmpty()) {
            return null;
        }
        // The value is appended as an already-encoded path: "oauth/token" after a base whose path
        // is "/" gives "/oauth/token". A missing or empty key returns null above instead.
        return Uri.parse(Config.INSTANCE.getFUNDRAZRURL()).buildUpon().appendEncodedPath(value).build();
    }

    public boolean hasConfigurationChanged() {
        // Any textual difference counts, even whitespace. With nothing accepted yet, the stored
        // value is null and this returns true.
        return !mConfigJson.equals(mPrefs.getString(KEY_LAST_CONFIG, null));
    }

    public void acceptConfiguration() {
        // apply saves in the background, unlike AuthStateManager.replace, which commits
        // synchronously.
        mPrefs.edit().putString(KEY_LAST_CONFIG, mConfigJson).apply();
    }

    public String getClientId() {
        return mClientId;
    }

    public String getScope() {
        return mScope;
    }

    public Uri getRedirectUri() {
        return mRedirectUri;
    }

    public Uri getAuthEndpointUri() {
        return mAuthEndpointUri;
    }

    public Uri getTokenEndpointUri() {
        return mTokenEndpointUri;
    }

    public Uri getRegistrationEndpointUri() {
        return mRegistrationEndpointUri;
    }

    /**
     * HTTPS only, unless the file says it isn't required.
     */
    public ConnectionBuilder getConnectionBuilder() {
        if (mHttpsRequired) {
            return DefaultConnectionBuilder.INSTANCE;
        }
        // Opens the connection straight from the URL, so http endpoints work too;
        // DefaultConnectionBuilder above accepts only https.
        return uri -> (HttpURLConnection) new URL(uri.toString()).openConnection();
    }
}
