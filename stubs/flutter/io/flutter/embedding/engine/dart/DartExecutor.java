// Stand-in for the Flutter embedding (not served by any registry): the engine's messenger, routing channel
// messages in-process by channel name; its dart* members play the Dart side (for the start command and tests).
package io.flutter.embedding.engine.dart;

import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    private final List<DartCall> callsToDart = new CopyOnWriteArrayList<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        put(nativeHandlers, channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        put(streamHandlers, channel, handler);
    }

    /** Native to Dart, from any thread: recorded, then answered by the Dart handler of the channel, if any. */
    @Override
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback) {
        // Flutter requires this call on the main thread and encodes the arguments with a codec,
        // which throws on unsupported types. This stub checks neither and passes the object
        // itself.
        callsToDart.add(new DartCall(channel, method, arguments));
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(new MethodCall(method, arguments), callback != null ? callback : new DartReply());
        } else if (callback != null) {
            callback.notImplemented();
        }
    }

    // ---- Dart side ----

    public DartReply dartCall(String channel, String method) {
        return dartCall(channel, method, null);
    }

    /** Dart calling native code: the handler runs on the calling thread; its reply may come later. */
    public DartReply dartCall(String channel, String method, Object arguments) {
        DartReply reply = new DartReply();
        MethodChannel.MethodCallHandler handler = nativeHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            // as Flutter does: an exception from the handler is Dart's PlatformException "error"
            Log.e("MethodChannel#" + channel, "Failed to handle method call", e);
            reply.error("error", e.getMessage(), null);
        }
        return reply;
    }

    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        put(dartHandlers, channel, handler);
    }

    public List<DartCall> getCallsToDart() {
        return Collections.unmodifiableList(callsToDart);
    }

    public void dartListen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            sink.error("error", "No active stream handler on " + channel, null);
            return;
        }
        handler.onListen(arguments, sink);
    }

    public void dartCancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onCancel(arguments);
    }

    private static <T> void put(Map<String, T> map, String channel, T handler) {
        if (handler == null) map.remove(channel); else map.put(channel, handler);
    }
}
