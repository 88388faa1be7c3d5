// Stand-in for the Flutter embedding (io.flutter.*), which no registry serves: no engine, no Dart.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carries the channels' traffic. A caller in the Dart side's place uses invokeMethod, listen,
 * cancel and setDartMethodCallHandler; the plugins' handlers are called on the main thread.
 */
public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
  private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
  private final Map<String, Sink> sinks = new HashMap<>();
  private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) methodHandlers.remove(channel); else methodHandlers.put(channel, handler);
  }

  void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
    if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
  }

  void deliverToDart(String channel, String method, Object arguments) {
    MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
    if (handler != null) handler.onMethodCall(new MethodCall(method, arguments), new Reply());
  }

  /** Dart side: receives the plugins' invokeMethod calls on a channel. */
  public void setDartMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    dartHandlers.put(channel, handler);
  }

  /** Dart side: calls a method; the plugin's answer arrives in the returned Reply. */
  public Reply invokeMethod(String channel, String method, Map<String, ?> arguments) {
    Reply reply = new Reply();
    onMain(() -> {
      MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
      if (handler == null) reply.notImplemented(); else handler.onMethodCall(new MethodCall(method, arguments), reply);
    });
    return reply;
  }

  /** Dart side: one active sink per channel; a second listen cancels the first. */
  public void listen(String channel, Object arguments, EventChannel.EventSink events) {
    onMain(() -> {
      EventChannel.StreamHandler handler = streamHandlers.get(channel);
      if (handler == null) {
        events.error("error", "No stream handler on " + channel, null);
        return;
      }
      Sink old = sinks.remove(channel);
      if (old != null) {
        old.active = false;
        handler.onCancel(null);
      }
      Sink sink = new Sink(events);
      sinks.put(channel, sink);
      handler.onListen(arguments, sink);
    });
  }

  /** Dart side: ends the listening; the handler gets the listen arguments back. */
  public void cancel(String channel, Object arguments) {
    onMain(() -> {
      Sink old = sinks.remove(channel);
      EventChannel.StreamHandler handler = streamHandlers.get(channel);
      if (old == null || handler == null) return;
      old.active = false;
      handler.onCancel(arguments);
    });
  }

  private static void onMain(Runnable runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run(); else new Handler(Looper.getMainLooper()).post(runnable);
  }

  private static final class Sink implements EventChannel.EventSink {
    private final EventChannel.EventSink target;
    private volatile boolean active = true;

    Sink(EventChannel.EventSink target) {
      this.target = target;
    }

    @Override
    public void success(Object event) {
      if (active) target.success(event);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      if (active) target.error(errorCode, errorMessage, errorDetails);
    }

    @Override
    public void endOfStream() {
      if (active) target.endOfStream();
    }
  }

  /** The answer to one call: a value, an error or "not implemented"; a second answer throws. */
  public static final class Reply implements MethodChannel.Result {
    public volatile boolean done;
    public volatile boolean notImplemented;
    public volatile Object value;
    public volatile String errorCode;
    public volatile String errorMessage;
    public volatile Object errorDetails;

    private void check() {
      if (done) throw new IllegalStateException("Reply already submitted");
    }

    @Override
    public synchronized void success(Object result) {
      check();
      value = result;
      done = true;
    }

    @Override
    public synchronized void error(String code, String message, Object details) {
      check();
      errorCode = code;
      errorMessage = message;
      errorDetails = details;
      done = true;
    }

    @Override
    public synchronized void notImplemented() {
      check();
      notImplemented = true;
      done = true;
    }
  }
}
