/*
 * Receives files from other apps and opens the upload page of the Flutter app with a local file
 * path. onCreate tries, in order, a wisdomrongmei scheme intent, which does nothing here, then an
 * ACTION_SEND share, then a content-scheme view intent. From Android 11, and for every content
 * view, a background thread copies the stream into cacheDir/file_picker under the provider's
 * display name. Before Android 11, a share passes the MediaStore DATA path instead. Each handled
 * share or view starts MainActivity, then a wisdomrongmei route URI carrying the encoded path, and
 * finishes.
 */
package com.galnetra.magic.app

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.util.Random
import kotlin.concurrent.thread

class ShareActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A blank View gives the activity content while it routes the intent.
        setContentView(View(this))
        // A wisdomrongmei intent is claimed first, so it is never taken as a share or content
        // view; each check returns true once it owns the intent.
        if (isSchemeCall(intent)) {

        } else if (sharedCall(intent)) {

        } else if (viewCall(intent)) {

        } else {
            println("--------")
        }
    }


    private fun sharedCall(intent: Intent?): Boolean {
        val action: String? = intent?.action
        val type: String? = intent?.type

        // Only ACTION_SEND with a MIME type is handled; other actions and typeless sends fall
        // through to viewCall.
        if (Intent.ACTION_SEND == action && type != null) {
            // Throws below if EXTRA_STREAM is missing; the catch then ends the share.
            val imageUri: Uri? = intent?.getParcelableExtra(Intent.EXTRA_STREAM)
            // Android 11 (API 30) and later copy the content into the cache; older versions look
            // up the file path through MediaStore.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                thread {
                    try {
                        val resFileDir = File(cacheDir.absolutePath + "/" + "file_picker" + "/")
                        val fileName = getFileName(this, imageUri!!)
                        // Without a usable display name, the file gets a random number below
                        // 100000 as its name, e.g. file_picker/48213.
                        val resFilePath = resFileDir.absolutePath + "/" + (fileName ?: Random().nextInt(100000))
                        val resFilePathFile = File(resFilePath)
                        // An existing file with the same name is overwritten with the shared content.
                        resFilePathFile.parentFile?.mkdirs()
                        FileOutputStream(resFilePath).use { fos ->
                            contentResolver.openInputStream(imageUri)!!.use { inputStream ->
                                val buffer = ByteArray(8 * 1024)
                                var length: Int
                                // read returns -1 at end of stream, which ends the loop; a
                                // zero-byte read writes nothing and loops again.
                                while ((inputStream.read(buffer).also { length = it }) >= 0) {
                                    fos.write(buffer, 0, length)
                                }
                            }
                            fos.flush()
                        }
                        // Both starts run on the UI thread: MainActivity first, then the route URI
                        // as a separate ACTION_VIEW intent.
                        runOnUiThread {
                            startActivity(
                                Intent(this, MainActivity::class.java)
                            )
                            // Uri.encode leaves '/' unescaped, so /cache/file_picker/My File.pdf
                            // becomes /cache/file_picker/My%20File.pdf in the query.
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("wisdomrongmei://route/materialUploadLocallySharedPage?file=${Uri.encode(resFilePath, "/")}")
                                )
                            )
                            finish()
                        }
                    } catch (e: Exception) {
                        // Without a stream, or when the provider cannot be read, the share ends here.
                        runOnUiThread { finish() }
                    }
                }
            } else {
                // Below Android 11, the lookup and both starts run on the UI thread, and finish
                // follows whether or not they succeeded.
                try {
                    startActivity(
                        Intent(
                            this,
                            MainActivity::class.java
                        )
                    )
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("wisdomrongmei://route/materialUploadLocallySharedPage?file=${Uri.encode(getRealPathFromUri(imageUri!!), "/")}")
                        )
                    )
                } catch (e: Exception) {
                    // Without a stream, or when the provider cannot be read, the share ends here.
                }
                finish()
            }

            // true is returned as soon as the intent is recognised, before the background copy has
            // finished.
            return true
        }
        return false
    }

    private fun viewCall(intent: Intent?): Boolean {
        val scheme: String? = intent?.scheme
        // Any content-scheme intent is taken whatever its action, and it is always copied on a
        // background thread.
        if ("content" == scheme) {
            thread {
                try {
                    val resFileDir = File(cacheDir.absolutePath + "/" + "file_picker" + "/")
                    // If data is null, the !! throws into the catch below, which only finishes the
                    // activity.
                    val imageUri = intent?.data!!
                    val fileName = getFileName(this, imageUri)
                    val resFilePath = resFileDir.absolutePath + "/" + (fileName ?: Random().nextInt(100000))
                    val resFilePathFile = File(resFilePath)
                    resFilePathFile.parentFile?.mkdirs()
                    FileOutputStream(resFilePath).use { fos ->
                        contentResolver.openInputStream(imageUri)!!.use { inputStream ->
                            val buffer = ByteArray(8 * 1024)
                            var length: Int
                            while ((inputStream.read(buffer).also { length = it }) >= 0) {
                                fos.write(buffer, 0, length)
                            }
                        }
                        fos.flush()
                    }
                    runOnUiThread {
                        startActivity(
                            Intent(this, MainActivity::class.java)
                        )
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("wisdomrongmei://route/materialUploadLocallySharedPage?file=${Uri.encode(resFilePath, "/")}")
                            )
                        )
                        finish()
                    }
                } catch (e: Exception) {
                    runOnUiThread { finish() }
                }
            }
            return true
        }
        return false
    }

    private fun isSchemeCall(intent: Intent?): Boolean {
        return if (intent != null) {
            intent.scheme == "wisdomrongmei"
        } else {
            false
        }
    }

    /**
     * Takes the provider's DISPLAY_NAME, or else the last segment of the URI path. The result
     * never contains a directory part; an empty name, "." or ".." gives null, so callers fall back
     * to a random name.
     */
    fun getFileName(context: Context, uri: Uri): String? {
        var result: String? = null
        val cursor: Cursor? = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        try {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(
                    cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                )
            }
        } finally {
            cursor?.close()
        }
        if (result != null) {
            // Example: a reported name "a/b.pdf" becomes "b.pdf", so the copy stays directly
            // inside file_picker.
            result = result.substringAfterLast('/')
        }
        if (result == null) {
            result = uri.path
            // With no '/' in the path, lastIndexOf gives -1 and the whole path is kept; a null
            // path gives 0, and result stays null.
            val cut = result?.lastIndexOf('/') ?: 0
            if (cut != -1) {
                result = result?.substring(cut + 1)
            }
        }
        return result?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
    }

    /**
     * Reads the MediaStore DATA column of the first row; it throws if contentUri is null or the
     * provider has no such column.
     */
    private fun getRealPathFromUri(contentUri: Uri?): String? {
        val contentResolver: ContentResolver = this.getContentResolver()

        // 游标查询结果
        val cursor: Cursor? = contentResolver.query(contentUri!!,
            arrayOf(MediaStore.Images.Media.DATA),null, null, null)

        // 使用指定列的查询字符串
        var columnIndex: Int
        // Returns null when the provider has no row; the cursor is closed on every path.
        try {
            return if (cursor != null && cursor.moveToFirst()) {
                columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                val realPath: String? = cursor.getString(columnIndex)
                realPath
            } else {
                null
            }
        } finally {
            // 不再使用时必须释放
            cursor?.close()
        }
    }

}
