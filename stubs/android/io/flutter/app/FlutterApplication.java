// Stand-in for Flutter's io.flutter.app.FlutterApplication (the Flutter embedding is not served by any registry we reach).
package io.flutter.app;

import android.app.Application;

/**
 * The application class Flutter apps extend. The real one only prepares the Flutter loader, which
 * this host has no use for.
 */
public class FlutterApplication extends Application {
}
