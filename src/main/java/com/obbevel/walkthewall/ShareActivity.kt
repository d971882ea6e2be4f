/*
 * Shows a chosen photo under a banner for the current year and lets the user share the composed
 * layout as an image or leave. The photo's location arrives as the "imagePath" intent extra.
 * Tapping share renders the imageLayout container to a bitmap and hands it to ImageShare, whose
 * callback either finishes the activity or shows a toast, while cancel and back just finish.
 */
package com.obbevel.walkthewall

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.drawToBitmap
import java.util.Calendar

class ShareActivity : AppCompatActivity() {

    var imagePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_share)

        imagePath = intent.getStringExtra("imagePath")
        // Without the extra, the ImageView keeps whatever the layout defines.
        if (imagePath != null) {
            findViewById<ImageView>(R.id.image).setImageURI(Uri.parse(imagePath))
            findViewById<ImageView>(R.id.image).scaleType = ImageView.ScaleType.CENTER_CROP
        }

        // load share image
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val yearString = year.toString()
        val imageName = "share_$yearString"
        // The banner drawable is found by name at runtime, so for year N a resource named share_N
        // must exist in the drawable folder.
        val resId = getResources().getIdentifier(imageName, "drawable", getPackageName())
        findViewById<ImageView>(R.id.yearBannerImage).setImageResource(resId)

        findViewById<Button>(R.id.shareBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // drawToBitmap captures the container as currently laid out, with the photo and
                // banner together in one image.
                val drawableToShare = findViewById<ConstraintLayout>(R.id.imageLayout).drawToBitmap()
                ImageShare.shareImageFromImage(this@ShareActivity, drawableToShare, object : ImageShare.ShareCallback {
                    override fun success() {
                        // share complete
                        Log.i("FullScreen", "Full screen share complete")
                        finish()
                    }

                    override fun failure() {
                        // Share could not be completed
                        runOnUiThread {
                            Toast.makeText(this@ShareActivity, "Could not share, please try again later", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        })

        // make the cancel button finish the activity
        findViewById<Button>(R.id.cancelBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        // make the back button finish the activity
        findViewById<Button>(R.id.backBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }
}
