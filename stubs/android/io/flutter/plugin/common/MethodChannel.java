// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel (the Flutter embedding is not served by any registry we reach).
package io.flutter.plugin.common;

/**
 * A named channel of method calls over a messenger. The message is a MethodCall; the reply is
 * null for "not implemented", or an Envelope holding either the result or the error.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) ->
                handler.onMethodCall((MethodCall) message, new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(new Envelope(null, null, result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(new Envelope(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                }));
    }

    /**
     * Plays the Dart side: the call reaches the handler set on this channel, and its answer reaches
     * callback (possibly later, from any thread). With no handler the answer is notImplemented.
     */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), reply -> {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            Envelope envelope = (Envelope) reply;
            if (envelope.errorCode == null) {
                callback.success(envelope.value);
            } else {
                callback.error(envelope.errorCode, envelope.errorMessage, envelope.value);
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** A reply: the result when errorCode is null, otherwise the error with its details in value. */
    private static final class Envelope {
        final String errorCode;
        final String errorMessage;
        final Object value;

        Envelope(String errorCode, String errorMessage, Object value) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.value = value;
        }
    }
}
