package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Stand-in for Flutter's engine (a host, not served): no Dart VM and no rendering, only the
 * executor that carries channel messages and the activity the engine is attached to.
 */
public class FlutterEngine {
    private final Activity activity;
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Activity activity) {
        this.activity = activity;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Activity getActivity() {
        return activity;
    }
}
