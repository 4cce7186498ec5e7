package com.galnetra.flutter_mgc_util.model

/**
 * One MediaStore audio row, serialised to JSON by Gson under these field names; duration is in
 * milliseconds, size in bytes, the dates in seconds as MediaStore keeps them.
 */
class MusicInfo {
    /**
     * Non-null defaults keep every field in Gson's output, even for a row that never sets it.
     */
    var name: String = ""
    var author: String = ""
    var duration: Long = 0
    var localPath: String = ""
    var size: Long = 0
    var dateAdded: Long = 0
    var dateModified: Long = 0
}
