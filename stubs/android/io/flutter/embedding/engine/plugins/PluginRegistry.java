// Stand-in for Flutter's io.flutter.embedding.engine.plugins.PluginRegistry (the Flutter embedding is not served by any registry we reach).
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The plugins of one engine, at most one per class. Adding a plugin attaches it to the engine
 * through a binding that holds the application context and the engine's messenger.
 */
public class PluginRegistry {
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding binding;

    public PluginRegistry(Context applicationContext, BinaryMessenger binaryMessenger) {
        binding = new FlutterPlugin.FlutterPluginBinding(applicationContext, binaryMessenger);
    }

    public void add(FlutterPlugin plugin) {
        if (has(plugin.getClass())) {
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(binding);
    }

    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.containsKey(pluginClass);
    }

    public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    /** Detaches and drops every plugin, in the order they were added. */
    public void removeAll() {
        for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
            plugins.remove(plugin.getClass());
            plugin.onDetachedFromEngine(binding);
        }
    }
}
