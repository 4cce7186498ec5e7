// Stand-in for the Flutter embedding (not served by any registry): the native end of the channels to Dart.
// Messages travel as objects (already decoded, as StandardMessageCodec would), not as bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A call from native code to the Dart side of the channel; callback may be null. */
    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback);
}
