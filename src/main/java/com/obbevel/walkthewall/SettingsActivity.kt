/*
 * Shows the stored name, email and profile picture, and edits the planned walking distance and its
 * units. Both are saved to Preferences only when a positive number is entered. Opened with FROM 1,
 * it also shows the Raised and Sponsors extras. With FROM 0, a save goes on to MainActivity
 * instead of just closing. Logging out wipes Preferences and the stored AuthState and restarts at
 * Login in a fresh task.
 */
package com.obbevel.walkthewall

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.obbevel.walkthewall.openauth.AuthStateManager
import net.openid.appauth.AuthState

/**
 * Sets the planned distance and its units and shows the profile. FROM is 0 from the first setup
 * after login (Save goes on to MainActivity) and 1 from the main screen (with Raised and Sponsors).
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // A missing extra reads as 0, so the screen then behaves as the first setup.
        val from = intent.getIntExtra("FROM", 0)
        val preferences = Preferences()

        findViewById<TextView>(R.id.first_name_text).text = preferences.firstName
        findViewById<TextView>(R.id.last_name_text).text = preferences.lastName
        findViewById<TextView>(R.id.email_text).text = preferences.email
        Glide.with(this)
            .load(preferences.profilePic)
            .apply(RequestOptions().error(R.drawable.error_image))
            .into(findViewById<ImageView>(R.id.profile_image))

        if (from == 1) {
            showLine(R.id.raised_text, "Raised: " + intent.getStringExtra("Raised"))
            showLine(R.id.sponsors_text, "Sponsors: " + intent.getStringExtra("Sponsors"))
        }

        val distanceEdit = findViewById<EditText>(R.id.distance_edit)
        val milesRadio = findViewById<RadioButton>(R.id.mi_radio)
        // A stored distance of 0 or less leaves the field empty rather than showing 0.0.
        if (preferences.plannedDistance > 0) {
            distanceEdit.setText(preferences.plannedDistance.toString())
        }
        // Only the exact value "mi" checks miles; any other stored unit leaves the miles button
        // unchecked.
        milesRadio.isChecked = preferences.plannedDistanceUnits == "mi"

        findViewById<Button>(R.id.save_btn).setOnClickListener {
            val distance = distanceEdit.text.toString().toDoubleOrNull()
            if (distance == null || distance <= 0) {
                Toast.makeText(this, "Please enter the distance you plan to walk", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            preferences.plannedDistance = distance
            preferences.plannedDistanceUnits = if (milesRadio.isChecked) "mi" else "km"
            if (from == 0) {
                startActivity(Intent(this, MainActivity::class.java))
            }
            finish()
        }

        findViewById<Button>(R.id.logout_btn).setOnClickListener {
            preferences.clear()
            // replace persists the empty AuthState, so a restart does not find the old tokens.
            AuthStateManager.getInstance(this).replace(AuthState())
            val intent = Intent(this, Login::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }
    }

    private fun showLine(id: Int, text: String) {
        val view = findViewById<TextView>(id)
        view.text = text
        view.visibility = View.VISIBLE
    }
}
