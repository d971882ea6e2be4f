/*
 * Closes whichever dialog reports the click, whatever button was pressed; a null dialog is
 * ignored.
 */
package com.obbevel.walkthewall

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
