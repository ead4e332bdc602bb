/*
 * Opens an APK in the system installer through a FileProvider URI under the given authority,
 * granting read access; the new-task flag lets any Context start it.
 */
package com.quavavel.live.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

object AppUtils {

    fun installApk(context: Context, file: File, authority: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(FileProvider.getUriForFile(context, authority, file), "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
