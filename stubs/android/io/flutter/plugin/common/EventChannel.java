// Stand-in for Flutter's io.flutter.plugin.common.EventChannel (the Flutter embedding is not served by any registry we reach).
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A named stream of events over a messenger. Dart's listen and cancel travel as a Subscription
 * (a cancel has no listener); the sink handed to onListen passes events straight to that listener
 * until the stream is cancelled, ended or listened to again.
 */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        AtomicReference<EventSink> activeSink = new AtomicReference<>();
        messenger.setMessageHandler(name, (message, reply) -> {
            Subscription subscription = (Subscription) message;
            if (subscription.listener == null) {
                activeSink.set(null);
                handler.onCancel(subscription.arguments);
            } else {
                EventSink sink = new EventSink() {
                    @Override
                    public void success(Object event) {
                        if (activeSink.get() == this) subscription.listener.success(event);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        if (activeSink.get() == this) subscription.listener.error(errorCode, errorMessage, errorDetails);
                    }

                    @Override
                    public void endOfStream() {
                        if (activeSink.compareAndSet(this, null)) subscription.listener.endOfStream();
                    }
                };
                activeSink.set(sink);
                handler.onListen(subscription.arguments, sink);
            }
            reply.reply(null);
        });
    }

    /** Plays Dart's listen: the stream handler's onListen gets a sink whose calls reach listener. */
    public void listen(Object arguments, EventSink listener) {
        messenger.send(name, new Subscription(arguments, listener), null);
    }

    /** Plays Dart's cancel: the stream handler's onCancel runs and the last sink goes quiet. */
    public void cancel(Object arguments) {
        messenger.send(name, new Subscription(arguments, null), null);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private static final class Subscription {
        final Object arguments;
        final EventSink listener;

        Subscription(Object arguments, EventSink listener) {
            this.arguments = arguments;
            this.listener = listener;
        }
    }
}
