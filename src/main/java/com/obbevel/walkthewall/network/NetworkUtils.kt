/*
 * Gives one function per backend endpoint, each enqueuing a Retrofit call and passing the result
 * to the caller's Callback. Functions target either Config.FUNDRAZRURL or Config.SERVERURL, and
 * the path constants are relative so they resolve against whichever base URL is chosen. Every
 * function goes through getRetrofit, which creates the shared OkHttpClient in TokenClient on first
 * use. After that, each call sets its base URL and builds a fresh Retrofit and Client proxy. All
 * requests pass through an interceptor that adds a Bearer token from AuthStateManager whenever one
 * is present.
 */
package com.obbevel.walkthewall.network

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.obbevel.walkthewall.Config
import com.obbevel.walkthewall.WtWApp
import com.obbevel.walkthewall.openauth.AuthStateManager
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

object NetworkUtils{

    /**
     * Null until the first getRetrofit call; nothing here resets it, so its interceptors and
     * timeouts stay fixed once it is built.
     */
    var TokenClient: OkHttpClient? = null
    const val CURRENT_YEAR_PHOTOS = "assets/photos/currentYear"
    const val LAST_YEAR_PHOTOS = "assets/photos/lastYear"
    const val WALKING_FOR_ME = "assets/walkingForMe"
    const val MILESTONES = "assets/milestones"
    const val UPDATE_WALK_DISTANCE = "walkDistance/me/updateDistance"
    const val GET_GLOBAL_WALK_DISTANCE = "walkDistance/currentTotals"
    const val PHOTO_UPLOAD_LINK = "assets/photos/sign-request"
    const val VIDEO_UPLOAD_LINK = "assets/video/sign-request"

    const val FUNDRAZR_ME = "me"
    const val FUNDRAZR_STATS = "events/walkthewall-{year}/stats"
    const val FUNDRAZR_STORY_UPDATE = "story_updates"

    private fun getRetrofit() : Retrofit.Builder {

        if(TokenClient == null) {
            //logging interceptor for the http connection, level NONE keeps it silent
            val logger = HttpLoggingInterceptor().apply { level = (HttpLoggingInterceptor.Level.NONE) }

            //a interceptor that adds the bearer token when one is available
            val tokenInterceptor = object: Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    // The token is read on every request, so a newer token is used without
                    // rebuilding the client; with no current state or no token, the request goes
                    // out unchanged.
                    val accessToken = AuthStateManager.getInstance(WtWApp.getAppContext()).current?.accessToken
                    accessToken?.let {
                        val request = chain.request().newBuilder()
                                .addHeader("Authorization", "Bearer " + accessToken)
                                .build()
                        return chain.proceed(request)
                    }
                    return chain.proceed(chain.request())
                }
            }

            // The token interceptor is added before the logger, so the logger would see the
            // Authorization header if its level were raised.
            TokenClient = OkHttpClient().newBuilder()
                    .addInterceptor(tokenInterceptor)
                    .addInterceptor(logger)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build()
        }

        // The builder is returned without a base URL so each caller picks its backend before
        // build().
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(TokenClient)
    }

    fun getProfile(callback: Callback<Me>){
        getRetrofit()
            .baseUrl(Config.FUNDRAZRURL)
            .build().create(Client::class.java)
            .getProfile().enqueue(callback)
    }

    fun getStats(year: String, callback: Callback<Stats?>){
        getRetrofit()
            .baseUrl(Config.FUNDRAZRURL)
            .build().create(Client::class.java)
            .getStats(year).enqueue(callback)
    }

    /**
     * The two URLs go into a single Media entry with the fixed strings "organization" and "video",
     * posted as the story update body.
     */
    fun updateStoryMedia(campaignId: String, message: String, videoUrl: String, imageUrl: String,
                         callback: Callback<Void>) {
        getRetrofit()
            .baseUrl(Config.FUNDRAZRURL)
            .build().create(Client::class.java)
            .updateStoryMedia(StoryMediaData(campaignId, message, "organization",
                    arrayOf(Media(videoUrl, imageUrl, "video")))).enqueue(callback)
    }

    fun getWalkingForMe(callback: Callback<ArrayList<WalkingForMe>?>) {
        getRetrofit()
                .baseUrl(Config.SERVERURL)
                .build().create(Client::class.java)
                .getWalkingForMe().enqueue(callback)
    }

    /**
     * getCurrentYear only selects which of the two photo endpoints is called.
     */
    fun getPhotos(getCurrentYear: Boolean, callback: Callback<ArrayList<Photo>?>) {
        val client = getRetrofit()
                .baseUrl(Config.SERVERURL)
                .build().create(Client::class.java)

        if (getCurrentYear) {
            client.getThisYearPhotos().enqueue(callback)
        } else {
            client.getLastYearPhotos().enqueue(callback)
        }
    }

    fun getMilestones(callback: Callback<ArrayList<Milestone>?>) {
        getRetrofit()
                .baseUrl(Config.SERVERURL)
                .build().create(Client::class.java)
                .getMilestones().enqueue(callback)
    }

    fun getGlobalDistanceWalked(callback: Callback<GlobalDistanceWalked?>) {
        getRetrofit()
                .baseUrl(Config.SERVERURL)
                .build().create(Client::class.java)
                .getGlobalWalkDistance().enqueue(callback)
    }

    /**
     * The distance and date are sent together as the PUT body.
     */
    fun updateMyDistance(distanceMeters: Double, walkDate: String, callback: Callback<Void?>) {
        getRetrofit()
                .baseUrl(Config.SERVERURL)
                .build().create(Client::class.java)
                .updateWalkDistance(WalkDistanceData(distanceMeters, walkDate)).enqueue(callback)
    }

    /**
     * Called by MediaUploadUtils.upload, and isVideo here should match the flag later used to
     * choose the upload Content-Type.
     */
    fun getMediaUploadLink(isVideo: Boolean, callback: Callback<SignedRequest>) {
        val client = getRetrofit()
                .baseUrl(Config.SERVERURL)
                .build().create(Client::class.java)
        if (isVideo) {
            client.getVideoUploadLink().enqueue(callback)
        } else {
            client.getPhotoUploadLink().enqueue(callback)
        }
    }

    /**
     * Retrofit generates this interface's implementation, and each annotation supplies the
     * relative path and HTTP method.
     */
    interface Client{
        @GET(FUNDRAZR_ME)
        fun getProfile() : Call<Me>

        @GET(FUNDRAZR_STATS)
        fun getStats(@Path("year") year: String) : Call<Stats>

        @POST(FUNDRAZR_STORY_UPDATE)
        fun updateStoryMedia(@Body storyMediaData: StoryMediaData): Call<Void>

        @GET(WALKING_FOR_ME)
        fun getWalkingForMe(): Call<ArrayList<WalkingForMe>>

        @GET(LAST_YEAR_PHOTOS)
        fun getLastYearPhotos(): Call<ArrayList<Photo>>

        @GET(CURRENT_YEAR_PHOTOS)
        fun getThisYearPhotos(): Call<ArrayList<Photo>>

        @GET(MILESTONES)
        fun getMilestones(): Call<ArrayList<Milestone>>

        @GET(GET_GLOBAL_WALK_DISTANCE)
        fun getGlobalWalkDistance(): Call<GlobalDistanceWalked>

        @PUT(UPDATE_WALK_DISTANCE)
        fun updateWalkDistance(@Body walkDistanceData: WalkDistanceData): Call<Void>

        @GET(PHOTO_UPLOAD_LINK)
        fun getPhotoUploadLink() : Call<SignedRequest>

        @GET(VIDEO_UPLOAD_LINK)
        fun getVideoUploadLink() : Call<SignedRequest>
    }
}
