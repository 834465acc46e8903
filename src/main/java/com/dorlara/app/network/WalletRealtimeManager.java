/*
 * Keeps a server-sent-events stream open for one token. start() begins or replaces it, stop()
 * cancels it, and the JSON data of each "wallet" event is posted to every Listener on the main
 * thread. The stream is read on OkHttp's callback thread. A failed request, a non-2xx response,
 * unparsable event data or the end of the stream each schedule a reconnect three seconds later.
 * That reconnect proceeds only if the same call and token are still active.
 */
package com.dorlara.app.network;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

// SSE client for GET /v2/wallet/realtime. "wallet" events are passed to
// listeners on the main thread; the stream reconnects after three seconds.
public class WalletRealtimeManager {

    private static final String REALTIME_URL =
            "https://backend.example/v2/wallet/realtime";

    public interface Listener {
        void onWalletChanged(JSONObject event);
    }

    /**
     * No read timeout is set, so a stream that stays quiet between wallet events is not cut off.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .build();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    private Call activeCall;
    private String activeToken = "";
    private boolean stopped = true;

    public void addListener(Listener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        if (listener != null) listeners.remove(listener);
    }

    public synchronized void start(String token) {
        String safeToken = token == null ? "" : token.trim();
        if (safeToken.isEmpty()) {
            stop();
            return;
        }
        // The same token with a live call is a no-op, while a different token cancels the old call
        // and opens a new one.
        if (!stopped && safeToken.equals(activeToken) && activeCall != null) return;
        stop();
        stopped = false;
        activeToken = safeToken;
        openConnection(safeToken);
    }

    public synchronized void stop() {
        stopped = true;
        activeToken = "";
        if (activeCall != null) {
            // Cancelling makes the call fail, or makes its stream read throw, and both paths reach
            // scheduleReconnect. Because activeCall is nulled here, that retry no longer matches
            // and is dropped.
            activeCall.cancel();
            activeCall = null;
        }
    }

    private synchronized void openConnection(String token) {
        // A retry that fires after stop(), or that carries an empty token, opens nothing.
        if (stopped || token.isEmpty()) return;
        Request request = new Request.Builder()
                .url(REALTIME_URL)
                .header("Authorization", "Bearer " + token)
                .header("Accept", "text/event-stream")
                .build();
        activeCall = client.newCall(request);
        activeCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Retries even after cancellation; scheduleReconnect drops the retry if stopped, the
                // token changed or another call has replaced this one.
                scheduleReconnect(call, token);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response safeResponse = response) {
                    if (!safeResponse.isSuccessful() || safeResponse.body() == null) {
                        scheduleReconnect(call, token);
                        return;
                    }
                    try (BufferedReader reader = new BufferedReader(safeResponse.body().charStream())) {
                        String eventName = "";
                        String dataText = "";
                        String line;
                        // stopped is checked between lines, so once stop() has run, the next
                        // received line ends the loop.
                        while (!stopped && (line = reader.readLine()) != null) {
                            // event: and data: values are held until a blank line ends the event,
                            // and other lines such as id: or ":" comments are ignored. For
                            // example, "event: wallet", then "data: {"balance":5}", then "" posts
                            // {"balance":5}.
                            if (line.startsWith("event:")) {
                                eventName = line.substring("event:".length()).trim();
                            } else if (line.startsWith("data:")) {
                                dataText = line.substring("data:".length()).trim();
                            } else if (line.isEmpty()) {
                                if ("wallet".equals(eventName) && !dataText.isEmpty()) {
                                    // Unparsable data throws out of the loop. The stream then
                                    // closes and the reconnect below follows.
                                    notifyWalletChanged(new JSONObject(dataText));
                                }
                                eventName = "";
                                dataText = "";
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // This is reached after a normal end of stream as well as after errors, so the
                // server closing the stream leads to a new request after 3000 ms.
                scheduleReconnect(call, token);
            }
        });
    }

    private void notifyWalletChanged(JSONObject event) {
        mainHandler.post(() -> {
            for (Listener listener : listeners) listener.onWalletChanged(event);
        });
    }

    private void scheduleReconnect(final Call call, final String token) {
        mainHandler.postDelayed(() -> {
            synchronized (WalletRealtimeManager.this) {
                // The token check drops retries belonging to an older session after start() with a
                // new token; the call check drops those of a call that stop() let go, even when
                // start() came back with the same token.
                if (!stopped && token.equals(activeToken) && call == activeCall) openConnection(token);
            }
        }, 3000);
    }
}
