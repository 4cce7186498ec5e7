// Stand-in for the Flutter embedding (not served by any registry): a channel message codec (messages here stay objects).
package io.flutter.plugin.common;

/**
 * There is no encodeMessage or decodeMessage here, unlike the embedding's codec interface.
 */
public interface MessageCodec<T> {
}
