/*
 * Keeps one WebSocket open to the tournament lobby endpoint for a session made of token,
 * tournament UUID, ticket date and level, which travel as bearer header and query parameters.
 * start() replaces the session unless the same one is already open, and stop() clears it. sendJoin
 * and sendStartNow write {type, payload} frames on the current socket. Incoming frames are routed
 * by their "event" field to Listener callbacks posted on the main thread. Close or failure of the
 * current socket schedules a retry one second later, which runs only if the session it belongs to
 * is still the active one.
 */
package com.dorlara.app.network;

import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

// WebSocket client for /v1/tournament/lobby/realtime. Sends join/start-now
// frames and dispatches lobby events to listeners on the main thread,
// reconnecting after a second while the same session is still active.
public class TournamentLobbyRealtimeManager {

    private static final String REALTIME_URL =
            "https://backend.example/v1/tournament/lobby/realtime";

    /**
     * Every callback has an empty default, so a listener overrides only the events it needs. All
     * of them are invoked on the main thread.
     */
    public interface Listener {
        default void onConnected(JSONObject data) {}
        default void onLobbyStats(JSONObject data) {}
        default void onLobbyMessage(JSONObject payload) {}
        default void onLevelStarted(JSONObject payload) {}
        default void onLobbyError(String message) {}
    }

    /**
     * A read timeout of 0 disables it, so a quiet lobby does not drop the socket. Only the
     * 15-second connect timeout applies.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .build();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Dispatch iterates a snapshot of this copy-on-write set, so a listener may add or remove
     * itself during a callback. Adding the same listener twice registers it once.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    private WebSocket activeWebSocket;
    private String activeToken = "";
    private String activeTournamentUuid = "";
    private String activeTicketDate = "";
    private int activeLevel = 1;
    /**
     * stopped starts true, so nothing connects until start() succeeds. connected is set only by
     * onOpen of the current socket.
     */
    private boolean stopped = true;
    private boolean connected = false;

    public void addListener(Listener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        if (listener != null) listeners.remove(listener);
    }

    public synchronized void start(String token, String tournamentUuid, String ticketDate, int level) {
        String safeToken = token == null ? "" : token.trim();
        String safeTournamentUuid = tournamentUuid == null ? "" : tournamentUuid.trim();
        String safeTicketDate = ticketDate == null ? "" : ticketDate.trim();
        // Levels below 1 are raised to 1, so 0 or -3 both become 1. An empty ticket date is
        // allowed, but an empty token or UUID tears down any session instead of starting one.
        int safeLevel = Math.max(1, level);
        if (safeToken.isEmpty() || safeTournamentUuid.isEmpty()) {
            stop();
            return;
        }
        // The call is a no-op only when all four values match and a socket exists. Any difference,
        // such as level 2 instead of 1, closes the old socket and opens a new one.
        if (!stopped
                && safeToken.equals(activeToken)
                && safeTournamentUuid.equals(activeTournamentUuid)
                && safeTicketDate.equals(activeTicketDate)
                && safeLevel == activeLevel
                && activeWebSocket != null) {
            return;
        }
        // stop() runs first, so the old socket is closed and cleared before the new one is stored.
        stop();
        stopped = false;
        activeToken = safeToken;
        activeTournamentUuid = safeTournamentUuid;
        activeTicketDate = safeTicketDate;
        activeLevel = safeLevel;
        openConnection(safeToken, safeTournamentUuid, safeTicketDate, safeLevel);
    }

    public synchronized void stop() {
        stopped = true;
        connected = false;
        activeToken = "";
        activeTournamentUuid = "";
        activeTicketDate = "";
        activeLevel = 1;
        if (activeWebSocket != null) {
            // The field is cleared before close() so callbacks from the closing socket no longer
            // match activeWebSocket. They then neither mark the manager connected nor reconnect
            // through onFailure.
            WebSocket ws = activeWebSocket;
            activeWebSocket = null;
            ws.close(1000, null);
        }
    }

    public synchronized boolean isConnected() {
        // This is true only between onOpen of the current socket and its close, its failure or
        // stop().
        return connected && !stopped && activeWebSocket != null;
    }

    public synchronized void sendJoin(JSONObject payload) {
        send("join", payload);
    }

    public synchronized void sendStartNow(JSONObject payload) {
        send("start-now", payload);
    }

    private void send(String type, JSONObject payload) {
        synchronized (this) {
            if (activeWebSocket == null || stopped) return;
            try {
                JSONObject frame = new JSONObject();
                frame.put("type", type);
                // A null payload is sent as an empty object, so sendJoin(null) writes
                // {"type":"join","payload":{}}.
                frame.put("payload", payload == null ? new JSONObject() : payload);
                activeWebSocket.send(frame.toString());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Called with the lock held; the token check guards direct calls from the reconnect path, and
     * a reconnect finds the socket a later start() already opened.
     */
    private synchronized void openConnection(String token, String tournamentUuid, String ticketDate, int level) {
        if (stopped || token.isEmpty() || activeWebSocket != null) return;
        Request request = new Request.Builder()
                .url(websocketUrl(REALTIME_URL, tournamentUuid, ticketDate, level))
                .header("Authorization", "Bearer " + token)
                .header("Upgrade", "websocket")
                .build();
        activeWebSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // Callbacks compare against activeWebSocket, so events from a socket already
                // replaced or stopped are ignored.
                if (activeWebSocket == webSocket) connected = true;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (activeWebSocket != webSocket) return;
                try {
                    JSONObject event = new JSONObject(text);
                    // A frame without "data", or whose "data" is not an object, dispatches an
                    // empty object. Unknown event names and unparsable text are dropped.
                    String type = event.optString("event", "");
                    JSONObject data = event.optJSONObject("data");
                    if (data == null) data = new JSONObject();
                    switch (type) {
                        case "connected":
                            notifyConnected(data);
                            break;
                        case "tournament-lobby-stats":
                            notifyLobbyStats(data);
                            break;
                        case "tournament-lobby-message":
                            notifyLobbyMessage(data);
                            break;
                        case "tournament-level-started":
                            notifyLevelStarted(data);
                            break;
                        case "error":
                            // Error events fall back to a fixed message when the server sends
                            // none.
                            notifyLobbyError(data.optString("message", "Tournament lobby error"));
                            break;
                        default:
                            break;
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // The lock keeps start() and stop() from changing the state between the checks.
                synchronized (TournamentLobbyRealtimeManager.this) {
                    if (activeWebSocket == webSocket) {
                        connected = false;
                        activeWebSocket = null;
                    }
                    // The session captured when this socket was opened must still be the active
                    // one. A normal close by the server therefore triggers a reconnect, while a
                    // close after stop() or after start() with other values does not.
                    if (!stopped
                            && token.equals(activeToken)
                            && tournamentUuid.equals(activeTournamentUuid)
                            && ticketDate.equals(activeTicketDate)
                            && level == activeLevel) {
                        scheduleReconnect(token, tournamentUuid, ticketDate, level);
                    }
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                synchronized (TournamentLobbyRealtimeManager.this) {
                    if (activeWebSocket == webSocket) {
                        connected = false;
                        activeWebSocket = null;
                        // Unlike onClosed, this path reconnects only for the current socket.
                        // scheduleReconnect checks the session again when its delay expires.
                        scheduleReconnect(token, tournamentUuid, ticketDate, level);
                    }
                }
            }
        });
    }

    private void notifyConnected(JSONObject data) {
        mainHandler.post(() -> {
            for (Listener listener : listeners) listener.onConnected(data);
        });
    }

    private void notifyLobbyStats(JSONObject data) {
        mainHandler.post(() -> {
            for (Listener listener : listeners) listener.onLobbyStats(data);
        });
    }

    private void notifyLobbyMessage(JSONObject data) {
        mainHandler.post(() -> {
            for (Listener listener : listeners) listener.onLobbyMessage(data);
        });
    }

    private void notifyLevelStarted(JSONObject data) {
        mainHandler.post(() -> {
            for (Listener listener : listeners) listener.onLevelStarted(data);
        });
    }

    private void notifyLobbyError(String message) {
        mainHandler.post(() -> {
            for (Listener listener : listeners) listener.onLobbyError(message);
        });
    }

    private void scheduleReconnect(final String token, final String tournamentUuid, final String ticketDate, final int level) {
        // The retry runs on the main thread after 1000 ms and re-checks the session under the
        // lock, because start() or stop() may have run during the delay.
        mainHandler.postDelayed(() -> {
            synchronized (TournamentLobbyRealtimeManager.this) {
                if (!stopped
                        && token.equals(activeToken)
                        && tournamentUuid.equals(activeTournamentUuid)
                        && ticketDate.equals(activeTicketDate)
                        && level == activeLevel) {
                    openConnection(token, tournamentUuid, ticketDate, level);
                }
            }
        }, 1000);
    }

    private static String websocketUrl(String httpUrl, String tournamentUuid, String ticketDate, int level) {
        String base = httpUrl.replace("https://", "wss://").replace("http://", "ws://");
        return base + "?tournament_uuid=" + urlEncode(tournamentUuid)
                + "&ticket_date=" + urlEncode(ticketDate)
                + "&level=" + level;
    }

    private static String urlEncode(String value) {
        try {
            // Null encodes as the empty string, so a missing value still yields an empty parameter
            // in the query.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }
}
