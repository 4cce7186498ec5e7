/*
 * Stores a device id string in a text file inside a folder on external storage, so that it can be
 * read back later and compared. The folder is made on first use. replaceDeviceId overwrites the
 * file and readDeviceId returns its contents. isAlreadyExist compares a given id with the stored
 * value.
 */
package com.galnetra.magic.push

import android.os.Environment
import android.util.Log

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader

object DeviceIdManager {
    /**
     * The folder is resolved and created on first access by any method, then reused.
     */
    private val mDir by lazy {
        val file = File(Environment.getExternalStorageDirectory().toString() + PushConfig.EXTERNAL_STORAGE_PATH)
        if (!file.exists()) {
            file.mkdirs()
        }
        return@lazy file
    }

    fun replaceDeviceId(deviceId: String) {
        val file = File(mDir, PushConfig.DEVICE_ID_PATH)
        if (file.exists()) {
            file.delete()
        }
        val fos = FileOutputStream(file)
        try {
            fos.write(deviceId.toByteArray())
            fos.flush()
        } catch (e: Exception) {
            e.printStackTrace()
            // The error is rethrown after logging, and the finally block still closes the stream.
            throw e
        } finally {
            fos.close()
        }
        Log.e("DeviceIdManager--->", "save success $deviceId")
    }

    fun readDeviceId(): String {
        val file = File(mDir, PushConfig.DEVICE_ID_PATH)
        if (!file.exists()) {
            // A missing file is created empty, so a first read returns an empty string.
            file.createNewFile()
        }
        val fis = FileInputStream(file)
        val reader = InputStreamReader(fis)
        val bufferedReader = BufferedReader(reader)
        val content = StringBuilder()
        bufferedReader.use {
            var line: String? = bufferedReader.readLine()
            while (line != null) {
                // Lines are appended without separators, so a multi-line file reads back as one
                // joined string.
                content.append(line)
                line = bufferedReader.readLine()
            }
        }
        Log.e("DeviceIdManager--->", "read success $content")
        return content.toString()
    }

    fun isAlreadyExist(deviceId: String): Boolean {
        return deviceId.equals(readDeviceId())
    }
}
