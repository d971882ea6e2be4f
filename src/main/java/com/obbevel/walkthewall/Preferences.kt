/*
 * Persists the walk's progress, planned target, last known location and user profile fields in one
 * private SharedPreferences file. Each is exposed as a property whose getter reads the file and
 * whose setter writes and commits at once. Every access reopens the file through the application
 * context from WtWApp, so the class holds no state of its own and separate instances see the same
 * values. Doubles are stored as the raw bits of a long, dates as epoch milliseconds, and the stage
 * flags as one comma-separated string.
 */
package com.obbevel.walkthewall

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import java.util.Date

/**
 * Repository that represents the preferences store.
 */
class Preferences {

    /**
     * All properties live in this one file, so clear() wipes every key in it, including the
     * profile fields.
     */
    private val PREFERENCES_FILE_NAME = "preferences"

    private val PLANNED_DISTANCE = "planneddistance"
    private val PLANNED_DISTANCE_UNITS = "planneddistanceunits"
    private val WALK_COMPLETE = "walkcomplete"
    private val WALK_START_DATE = "walkstartdate"
    private val PAUSE_DATE = "pausedate"
    private val DISTANCE = "distance"
    private val PREVIOUS_LAT = "previouslat"
    private val PREVIOUS_LON = "previouslon"
    private val PROVIDER = "provider"

    // user information
    private val FIRSTNAME = "firstname"
    private val LASTTNAME = "lastname"
    private val EMAIL = "email"
    private val PROFILEPIC = "profilepic"

    // bools for if the user has been buzzed at that stage
    private val BUZZEDATSTAGES = "buzzedatstage"

    // whether the user has uploaded a video
    private val UPLOADEDVIDEO = "uploadedVideo"

    /**
     * Reads a double that putDouble stored as its raw IEEE 754 bits; the default goes through the
     * same conversion, so a missing key returns it unchanged.
     */
    private fun SharedPreferences.getDouble(key: String, default: Double): Double {
        return java.lang.Double.longBitsToDouble(getLong(key, java.lang.Double.doubleToRawLongBits(default)))
    }

    /**
     * Stores the bit pattern as a long because SharedPreferences has no double type and a float
     * would lose precision.
     */
    private fun SharedPreferences.Editor.putDouble(key: String, value: Double): SharedPreferences.Editor {
        return putLong(key, java.lang.Double.doubleToRawLongBits(value))
    }

    private val prefsRead: SharedPreferences
        get() {
            return WtWApp.getAppContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
        }

    /**
     * Each access yields a new Editor, so a setter must chain its put and commit on one
     * expression; puts made through two separate prefsWrite calls are committed independently.
     */
    private val prefsWrite: SharedPreferences.Editor
        get() {
            return WtWApp.getAppContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit()
        }

    /**
     * Clears all data from SharedPreferences
     */
    fun clear() {
        prefsWrite.clear().commit()
    }

    /**
     * The distance the user hopes to walk
     */
    var plannedDistance: Double
        set(value) {
            // commit writes to disk synchronously on the calling thread before returning, unlike
            // apply.
            prefsWrite.putDouble(PLANNED_DISTANCE, value).commit()
        }
        get() {
            return prefsRead.getDouble(PLANNED_DISTANCE, 0.toDouble())
        }

    /**
     * The units of the user's planned distance, "km" by default
     */
    var plannedDistanceUnits: String
        set(value) {
            prefsWrite.putString(PLANNED_DISTANCE_UNITS, value).commit()
        }
        get() {
            return prefsRead.getString(PLANNED_DISTANCE_UNITS, "km")
        }

    var walkComplete: Boolean
        set(value) {
            prefsWrite.putBoolean(WALK_COMPLETE, value).commit()
        }
        get() {
            return prefsRead.getBoolean(WALK_COMPLETE, false)
        }

    var walkStartDate: Date
        set(value) {
            prefsWrite.putLong(WALK_START_DATE, value.time).commit()
        }
        get() {
            // An unset start date yields the epoch, Date(0), rather than null; pauseDate behaves
            // the same way.
            return Date(prefsRead.getLong(WALK_START_DATE, 0L))
        }

    var pauseDate: Date
        set(value) {
            prefsWrite.putLong(PAUSE_DATE, value.time).commit()
        }
        get() {
            return Date(prefsRead.getLong(PAUSE_DATE, 0L))
        }

    var distance: Double
        set(value: Double) {
            prefsWrite.putDouble(DISTANCE, value).commit()
        }
        get() {
            return prefsRead.getDouble(DISTANCE, 0.toDouble())
        }

    /**
     * The previous known location in SharedPreferences
     */
    var previousLocation: Location
        set(value: Location) {
            // Only latitude, longitude and provider are kept; altitude, accuracy, time and the
            // other fields of the Location are not stored.
            prefsWrite.putDouble(PREVIOUS_LAT, value.latitude).commit()
            prefsWrite.putDouble(PREVIOUS_LON, value.longitude).commit()
            prefsWrite.putString(PROVIDER, value.provider).commit()
        }
        get() {
            // A fresh Location is rebuilt on every read, and before any write its coordinates are
            // 0.0, 0.0.
            val provider = prefsRead.getString(PROVIDER, "")
            val lat = prefsRead.getDouble(PREVIOUS_LAT, 0.toDouble())
            val lon = prefsRead.getDouble(PREVIOUS_LON, 0.toDouble())
            val location = Location(provider)
            location.latitude = lat
            location.longitude = lon
            return location
        }

    /**
     * The user's first name
     */
    var firstName: String
        set(value) {
            prefsWrite.putString(FIRSTNAME, value).commit()
        }
        get() {
            return prefsRead.getString(FIRSTNAME, "")
        }

    /**
     * The user's last name
     */
    var lastName: String
        set(value) {
            prefsWrite.putString(LASTTNAME, value).commit()
        }
        get() {
            return prefsRead.getString(LASTTNAME, "")
        }

    /**
     * The user's email
     */
    var email: String
        set(value) {
            prefsWrite.putString(EMAIL, value).commit()
        }
        get() {
            return prefsRead.getString(EMAIL, "")
        }

    /**
     * The profile picture
     */
    var profilePic: String
        set(value: String) {
            prefsWrite.putString(PROFILEPIC, value).commit()
        }
        get() {
            return prefsRead.getString(PROFILEPIC, "")
        }

    /**
     * Array of booleans for each stage representing if the user has been buzzed at that stage or not.
     */
    var buzzedAtStages: ArrayList<Boolean>
        set(value: ArrayList<Boolean>) {
            // joinToString separates entries with a comma and a space, so [true, false] is stored
            // as "true, false".
            prefsWrite.putString(BUZZEDATSTAGES, value.joinToString()).commit()
        }
        get() {
            val rawString = prefsRead.getString(BUZZEDATSTAGES, "false, false, false, false, false, false")
            // Splitting on the comma leaves " false", hence the trim. toBoolean gives true only
            // for "true", ignoring case, so any other token reads as false. The default yields six
            // false entries; otherwise the list length follows whatever was last stored.
            return ArrayList(rawString!!.split(",").map { it.trim().toBoolean() } )
        }

    /**
     * Indicates if the user has uploaded their video or not.
     */
    var hasUploadedVideo: Boolean
        set(value) {
            prefsWrite.putBoolean(UPLOADEDVIDEO, value).commit()
        }
        get() {
            return prefsRead.getBoolean(UPLOADEDVIDEO, false)
        }
}
