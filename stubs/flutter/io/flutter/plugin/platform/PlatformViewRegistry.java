// Stand-in for the Flutter embedding (not served by any registry): platform view factories by type;
// create(...) plays Dart asking for a view.
package io.flutter.plugin.platform;

import android.content.Context;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /** Dart side: a view of a registered type, or null when the type is unknown. */
    public PlatformView create(Context context, String viewType, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        return factory == null ? null : factory.create(context, viewId, args);
    }
}
