/*
 * Answers insert, query, update, delete and openFile by mapping each uri to a table of one private
 * database, so tests can read back what app code wrote through a ContentResolver. Inserts and
 * updates first widen the table to fit their values. Queries tolerate tables and columns that do
 * not exist yet. A uri ending in a row id addresses just that row.
 */
package com.galnetra.flutter_mgc_util

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Test stand-in for the device's MediaStore and calendar providers, which Robolectric lacks: each
 * collection (the uri path less row ids) is an in-memory SQLite table that gains columns as rows
 * bring them; a row's bytes live in a cache file.
 */
class TableProvider : ContentProvider() {
    /**
     * create(null) opens an in-memory database, so the tables go away with this provider instance.
     */
    private val db = SQLiteDatabase.create(null)

    override fun onCreate() = true

    private fun table(uri: Uri) = uri.pathSegments.filter { it.toLongOrNull() == null }.joinToString("_")

    /**
     * When the uri ends in a row id, that id replaces whatever selection the caller passed.
     */
    private fun where(uri: Uri, sel: String?, args: Array<String>?) =
        uri.lastPathSegment?.toLongOrNull()?.let { "_id = ?" to arrayOf(it.toString()) } ?: (sel to args)

    private fun withColumns(t: String, values: ContentValues): String {
        db.execSQL("CREATE TABLE IF NOT EXISTS $t (_id INTEGER PRIMARY KEY)")
        val have = db.rawQuery("PRAGMA table_info($t)", null).use { c -> List(c.count) { c.moveToNext(); c.getString(1) } }
        // Missing columns are added quoted and without a type, so a value of any kind fits.
        values.keySet().filter { it !in have }.forEach { db.execSQL("ALTER TABLE $t ADD COLUMN \"$it\"") }
        return t
    }

    /**
     * The returned uri is the collection uri, without its query, plus the new row id.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insert(withColumns(table(uri), values!!), null, values))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (sel, args) = where(uri, selection, selectionArgs)
        // A table or column no row has brought yet matches nothing.
        return try { db.query(table(uri), projection, sel, args, null, null, sortOrder) } catch (e: SQLiteException) { MatrixCursor(projection ?: arrayOf()) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (sel, args) = where(uri, selection, selectionArgs)
        return db.update(withColumns(table(uri), values!!), values, sel, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (sel, args) = where(uri, selection, selectionArgs)
        return db.delete(table(uri), sel, args)
    }

    /**
     * A row's bytes are kept in cacheDir under the table name plus the last segment, e.g.
     * external_audio_media1 for row 1, opened in the mode asked.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, table(uri) + uri.lastPathSegment), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
}
