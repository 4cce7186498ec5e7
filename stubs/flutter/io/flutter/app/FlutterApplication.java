// Stand-in for the Flutter embedding (not served by any registry): the Application a Flutter app extends.
package io.flutter.app;

import android.app.Application;

/**
 * Empty here, unlike Flutter's class, whose onCreate starts the Flutter loader.
 */
public class FlutterApplication extends Application {
}
