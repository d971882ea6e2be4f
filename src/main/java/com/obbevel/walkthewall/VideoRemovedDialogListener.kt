/*
 * When a button is pressed, records in Preferences that a video has been uploaded, then closes the
 * dialog.
 */
package com.obbevel.walkthewall

import android.content.DialogInterface

object VideoRemovedDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Preferences().hasUploadedVideo = true
        dialog?.dismiss()
    }
}
