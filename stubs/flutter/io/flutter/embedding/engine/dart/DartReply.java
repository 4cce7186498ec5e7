// Stand-in for the Flutter embedding (not served by any registry): what the Dart side received for one call.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.MethodChannel;

public final class DartReply implements MethodChannel.Result {
    public volatile boolean done;
    /** "success", "error" or "notImplemented"; null until done. */
    public volatile String status;
    public volatile Object value;
    public volatile String errorCode;
    public volatile String errorMessage;
    public volatile Object errorDetails;

    @Override
    public void success(Object result) {
        reply("success", result, null, null, null);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply("error", null, errorCode, errorMessage, errorDetails);
    }

    @Override
    public void notImplemented() {
        reply("notImplemented", null, null, null, null);
    }

    private synchronized void reply(String status, Object value, String code, String message, Object details) {
        if (done) throw new IllegalStateException("Reply already submitted");
        this.status = status;
        this.value = value;
        this.errorCode = code;
        this.errorMessage = message;
        this.errorDetails = details;
        done = true;
        notifyAll();
    }

    /** Waits up to timeoutMs for the reply (idles no looper). */
    public synchronized DartReply await(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            for (long left = timeoutMs; !done && left > 0; left = end - System.currentTimeMillis()) wait(left);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return this;
    }

    @Override
    public String toString() {
        if (!done) return "pending";
        if ("success".equals(status)) return "success " + value;
        if ("error".equals(status)) return "error " + errorCode + " " + errorMessage + (errorDetails != null ? " " + errorDetails : "");
        return status;
    }
}
