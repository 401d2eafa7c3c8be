/*
 * Dialog button handler that requests READ_PHONE_STATE for the given activity with the given
 * request code, so the result reaches that code's handler.
 */
package ai.obvivo.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import androidx.core.app.ActivityCompat

internal class PermissionClickListener(private val activity: Activity, private val requestCode: Int) :DialogInterface.OnClickListener  {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), requestCode)
    }
}
