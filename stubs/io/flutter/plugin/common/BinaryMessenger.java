/*
 * Stand-in for Flutter's BinaryMessenger, the link between native code and the Dart half. Messages
 * are passed as plain objects (no codec). The Dart side here is whoever holds the messenger: a
 * test or the start sends calls to named channels and subscribes to event channels; the calls
 * native code sends to Dart are recorded and handed to the DartHandler, if one is set, or else
 * answered notImplemented.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {

    /** Plays the Dart half for calls that native code sends to Dart. */
    public interface DartHandler {
        void onNativeCall(String channel, MethodCall call, MethodChannel.Result reply);
    }

    /** One call native code sent to Dart. */
    public static final class DartCall {
        public final String channel;
        public final MethodCall call;

        DartCall(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }

        @Override
        public String toString() {
            return channel + " " + call.method + " " + call.arguments;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    public final List<DartCall> dartCalls = new ArrayList<>();
    private DartHandler dartHandler;

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    void sendToDart(String channel, MethodCall call, MethodChannel.Result reply) {
        dartCalls.add(new DartCall(channel, call));
        if (dartHandler != null) {
            dartHandler.onNativeCall(channel, call, reply);
        } else if (reply != null) {
            reply.notImplemented();
        }
    }

    public void setDartHandler(DartHandler dartHandler) {
        this.dartHandler = dartHandler;
    }

    /** Whether a native handler answers this method channel. */
    public boolean hasHandler(String channel) {
        return methodHandlers.containsKey(channel);
    }

    /** Sends a call from Dart; with no native handler the reply is notImplemented. */
    public void send(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            // The handler runs at once on the caller's thread and its exceptions reach the caller;
            // Flutter delivers the call later and returns a thrown exception to Dart as an error.
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }

    /** Subscribes Dart to an event channel; false when no native stream handler is set. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        // A second listen does not cancel the first here; Flutter's EventChannel calls onCancel on
        // the earlier stream before the new onListen.
        handler.onListen(arguments, sink);
        return true;
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }
}
