/*
 * Reads audio marked as music from external MediaStore storage into MusicInfo objects.
 * getMusicList queries the store, keeps rows that have both a display name and a path, and finally
 * drops tracks no longer than MUSIC_MIN_DURATION. It returns null only when the query gives no
 * cursor. Otherwise it returns a list, possibly empty.
 */
package com.galnetra.flutter_mgc_util

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import com.galnetra.flutter_mgc_util.model.MusicInfo

/**
 * Duration threshold in milliseconds, the unit of the MediaStore DURATION column; the filter is
 * strict, so a 1000 ms track is dropped and a 1001 ms track is kept.
 */
val MUSIC_MIN_DURATION = 1000L

class NativeMusicUtil {
    companion object {
        val TAG = "NativeMusicUtil";

        /**
         * If any row throws, for example from a missing column, the list collected so far is
         * returned without the duration filter applied.
         */
        fun getMusicList(context: Context): List<MusicInfo>? {
            var musicInfoList = mutableListOf<MusicInfo>()
            var cursor: Cursor? = context.contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Audio.Media.IS_MUSIC + " != 0",
                    null,
                    null)
            try {
                if (cursor == null) {
                    Log.w(TAG, "cursor == null")
                    return null
                }
                while (cursor.moveToNext()) {
                    // A null name, artist or path becomes an empty string; an empty name or path
                    // later excludes the row.
                    val musicName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME)) ?: ""
                    val musicAuthor = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST)) ?: ""
                    val musicDuration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION))
                    val musicPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA)) ?: ""
                    val dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATE_ADDED))
                    val dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATE_MODIFIED))
                    if (!TextUtils.isEmpty(musicName) && !TextUtils.isEmpty(musicPath)) {
                        val itemData = MusicInfo()
                        itemData.name = musicName
                        itemData.author = musicAuthor
                        itemData.duration = musicDuration
                        itemData.localPath = musicPath
                        // SIZE is only read for rows that pass the name and path check.
                        itemData.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE))
                        itemData.dateAdded = dateAdded
                        itemData.dateModified = dateModified
                        musicInfoList.add(itemData)
                    }
                }
                musicInfoList = musicInfoList.filter { it.duration > MUSIC_MIN_DURATION }.toMutableList()
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "getMusicList Exception message:" + e.message)
            } finally {
                // The cursor is closed on every exit, including the early null return and after
                // exceptions.
                cursor?.close()
            }

            Log.i(TAG, "getMusicList length :" + musicInfoList.size)
            return musicInfoList
        }


    }

}
