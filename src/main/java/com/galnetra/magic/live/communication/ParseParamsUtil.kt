/*
 * Turns the map a caller sends into a LiveVideoModel. The fields sit in a nested map under the
 * "info" key. Each entry that is present is copied onto the model, mostly through toString. A null
 * or empty map, or a missing "info", gives null.
 */
package com.galnetra.magic.live.communication

import com.galnetra.magic.live.model.LiveVideoModel

fun parseLiveWatch(params: HashMap<String, Any>?): LiveVideoModel? {
    if (params != null && params.isNotEmpty()) {
        val info = params["info"]
        if (info != null) {
            val model = LiveVideoModel()
            // Precondition: info must be a HashMap, or this cast throws ClassCastException.
            val mapInfo = info as HashMap<String, Any>
            if (mapInfo["endTime"] != null) {
                model.endTime = mapInfo["endTime"].toString()
            }
            if (mapInfo["pushUrl"] != null) {
                // pushUrl is cast, not converted, so it must already be a String.
                model.url = mapInfo["pushUrl"] as String
            }
            if (mapInfo["startTime"] != null) {
                model.startTime = mapInfo["startTime"].toString()
            }
            if (mapInfo["jobId"] != null) {
                // The value goes through toString and then toLong. The number 42 or the string
                // "42" both give 42L, but a Double 42.0 becomes "42.0" and toLong throws
                // NumberFormatException.
                val jobId = mapInfo["jobId"].toString()
                model.jobId = jobId.toLong()
            }
            if (mapInfo["name"] != null) {
                model.name = mapInfo["name"].toString()
            }
            if (mapInfo["jobTag"] != null) {
                model.jobTag = mapInfo["jobTag"].toString()
            }
            if (mapInfo["showType"] != null) {
                model.showType = mapInfo["showType"].toString()
            }
            // Keys absent from info are left untouched on the model; openLivePushActivity checks
            // the ones it needs.
            return model
        }
        return null
    }
    return null
}
