package com.galnetra.flutter_mgc_util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

/**
 * Opens the system package installer on a downloaded APK. Where the app may not yet install
 * unknown apps, the APK and app id are kept and the settings screen is opened for request code
 * 1234; the plugin's result listener then calls install24 with them.
 */
class InstallApk {
    private var apkFile: File? = null
    private var appId: String? = null

    fun getApkFile(): File? = apkFile

    fun getAppId(): String? = appId

    fun installApk(activity: Activity?, apkPath: String?, appId: String?) {
        val file = File(apkPath!!)
        // Before API 26 there is no per-app unknown-sources permission, so the install goes
        // straight ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity!!.packageManager.canRequestPackageInstalls()) {
            // Kept for the result listener, which reads them back through the getters after the
            // settings screen returns.
            apkFile = file
            this.appId = appId
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.packageName))
            activity.startActivityForResult(intent, 1234)
            // Nothing is installed here; installing continues only if the result listener calls
            // install24.
            return
        }
        install24(activity, file, appId)
    }

    /**
     * Hands the APK to the installer through the "<appId>.sharefileprovider" FileProvider.
     */
    fun install24(activity: Activity?, file: File?, appId: String?) {
        // The authority must match a FileProvider declared in the manifest with a path covering
        // the file, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(activity!!, "$appId.sharefileprovider", file!!)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }
}
