// Stand-in for the Flutter embedding (not served by any registry): makes platform views of one type.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    /** Creation arguments reach create(...) already decoded, so the codec is not kept. */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
