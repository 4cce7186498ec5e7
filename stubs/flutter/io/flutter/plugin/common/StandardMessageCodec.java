// Stand-in for the Flutter embedding (not served by any registry): the standard codec (messages here stay objects).
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
