// Stand-in for the Flutter embedding (not served by any registry): one call native code made to Dart.
package io.flutter.embedding.engine.dart;

public final class DartCall {
    public final String channel;
    public final String method;
    public final Object arguments;

    public DartCall(String channel, String method, Object arguments) {
        this.channel = channel;
        this.method = method;
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        return channel + " " + method + " " + arguments;
    }
}
