// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine (the Flutter embedding is not served by any registry we reach).
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;

/**
 * One engine: a Dart executor whose messenger carries the channels, and the plugin registry whose
 * plugins are bound to that messenger and the application context.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor;
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        dartExecutor = new DartExecutor();
        plugins = new PluginRegistry(context.getApplicationContext(), dartExecutor.getBinaryMessenger());
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** Detaches every plugin; FlutterActivity calls it from onDestroy. */
    public void destroy() {
        plugins.removeAll();
    }
}
