package io.flutter.plugin.common;

import android.app.Activity;

/** Stand-in for Flutter's embedding: what v1 plugins register with. */
public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    interface Registrar {
        Activity activity();

        BinaryMessenger messenger();
    }
}
