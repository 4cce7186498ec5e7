/*
 * Turns native-to-Dart calls into blocking request/reply exchanges over one method channel. init
 * installs a handler for Dart's "response" call. flutterRequest registers a ThreadLock under a
 * fresh id in lockMap, posts a "request" call and waits on that lock. The handler finds the lock
 * by id, stores the reply and notifies the waiter, and each side removes the entry. init must run
 * before any request, and release drops every pending entry and the handler.
 */
package com.galnetra.magic.live.transfer

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.Collections

object FlutterRequestTransfer {
    private lateinit var mChannel: MethodChannel

    @Volatile
    private var lockMap: MutableMap<String, ThreadLock> = Collections.synchronizedMap(mutableMapOf())

    fun init(binaryMessenger: BinaryMessenger) {
        mChannel = MethodChannel(binaryMessenger, "network.galnetra.com/transfer")

        mChannel.setMethodCallHandler { call, result ->
            if (call.method == "response") {
                val reply = call.argument<String>("result")
                val requestId = call.argument<String>("id")
                result.success(null)
                // Dart is acknowledged before the lookup, and a reply whose id is no longer in
                // lockMap is simply dropped.
                lockMap[requestId]?.let {
                    it.result = reply!!
                    synchronized(it) {
                        (it as java.lang.Object).notify()
                    }
                    lockMap.remove(requestId)
                }
            }
        }
    }

    /**
     * 从flutter请求数据
     */
    fun flutterRequest(method: String, args: Map<String, Any>? = null): String {
        // The id joins the current millis and the caller's thread id, and Dart must echo it back
        // as "id" for the reply to reach this lock.
        val id = "${System.currentTimeMillis()}-${Thread.currentThread().id}"
        val threadLock = ThreadLock("")
        lockMap[id] = threadLock

        val argsMap: MutableMap<String, Any?> = mutableMapOf()
        argsMap["method"] = method
        argsMap["id"] = id
        args?.let { argsMap.putAll(it) }

        // The invoke is posted to the main looper while the caller blocks below, so this should be
        // called from a background thread.
        Handler(Looper.getMainLooper()).post {
            mChannel.invokeMethod("request", argsMap)
        }

        // Waits at most 15000 ms, unless the reply came first; on timeout the result stays "".
        synchronized(threadLock) {
            if (threadLock.result.isEmpty()) (threadLock as java.lang.Object).wait(1000L * 15)
        }
        lockMap.remove(id)
        return threadLock.result
    }

    fun release() {
        lockMap.clear()
        mChannel.setMethodCallHandler(null)
    }
}
