package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's embedding (the Flutter engine is a host and isn't served): the messenger
 * between the platform side and Dart. It keeps one handler per channel name; the engine's codecs
 * and threads are left out.
 */
public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);
}
