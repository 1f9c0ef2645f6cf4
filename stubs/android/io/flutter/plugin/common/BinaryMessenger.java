// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the Flutter embedding is not served by any registry we reach).
package io.flutter.plugin.common;

/**
 * Carries messages between the platform side and the Dart side by channel name. The real one
 * carries encoded ByteBuffers; here messages and replies are plain objects, shaped by the channel
 * classes of this package.
 */
public interface BinaryMessenger {
    interface BinaryReply {
        void reply(Object reply);
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    /** Sets the platform-side handler of a channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** Plays the Dart side: the handler set on the channel gets the message; with none, callback gets null. */
    void send(String channel, Object message, BinaryReply callback);
}
