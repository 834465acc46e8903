/*
 * Keeps one WebSocket to the blitz lobby realtime endpoint for an auth token and game ref, and
 * relays its JSON events to listeners on the main thread. start opens or replaces the socket and
 * stop closes it and clears the session. A closed or failed socket is reopened after one second
 * while the same token and ref stay active. The socket, token, ref and flags are shared with
 * OkHttp callback threads and the reconnect task, and are changed under the instance lock.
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

public class BlitzLobbyRealtimeManager {
  private static final String REALTIME_URL = "https://game-backend.example/v1/blitz-lobby/realtime";

  public interface Listener {
    default void onConnected(JSONObject data) {
    }

    default void onLobbyStats(JSONObject data) {
    }

    default void onLobbyMessage(JSONObject data) {
    }

    default void onGameStarted(JSONObject data) {
    }

    default void onLobbyError(String message) {
    }
  }

  /**
   * A read timeout of zero disables it, so a lobby that stays quiet does not get the socket
   * dropped.
   */
  private final OkHttpClient client = new OkHttpClient.Builder()
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(0, TimeUnit.SECONDS)
      .build();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Copy-on-write lets listeners be added or removed while a posted notification iterates; adding
   * the same listener twice has no effect.
   */
  private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

  private WebSocket activeWebSocket;
  private String activeToken = "";
  private String activeGameRef = "";
  /**
   * Starts true so send and isConnected do nothing until start has run with a token.
   */
  private boolean stopped = true;
  private boolean connected = false;

  public void addListener(Listener listener) {
    if (listener != null) {
      listeners.add(listener);
    }
  }

  public void removeListener(Listener listener) {
    if (listener != null) {
      listeners.remove(listener);
    }
  }

  /**
   * A blank token is treated as stop, and a null or blank ref falls back to "kadi_kwikies". A
   * repeat call with the same token and ref while a socket exists does nothing; any change closes
   * the old socket first.
   */
  public synchronized void start(String authToken, String gameRef) {
    String token = authToken == null ? "" : authToken.trim();
    String ref = gameRef == null || gameRef.trim().isEmpty()
        ? "kadi_kwikies"
        : gameRef.trim();

    if (token.isEmpty()) {
      stop();
      return;
    }

    // During the one-second reconnect wait activeWebSocket is null, so a repeat start with the
    // same values opens a socket at once.
    if (!stopped && token.equals(activeToken) && ref.equals(activeGameRef) && activeWebSocket != null) {
      return;
    }

    stop();
    stopped = false;
    activeToken = token;
    activeGameRef = ref;
    openConnection(token, ref);
  }

  /**
   * Closes with normal-closure code 1000; since stopped is set and activeWebSocket cleared first,
   * that socket's callbacks neither change state nor schedule a reconnect.
   */
  public synchronized void stop() {
    stopped = true;
    connected = false;
    activeToken = "";
    activeGameRef = "";

    WebSocket socket = activeWebSocket;
    activeWebSocket = null;
    if (socket != null) {
      socket.close(1000, null);
    }
  }

  public synchronized boolean isConnected() {
    return connected && !stopped && activeWebSocket != null;
  }

  public synchronized void sendPing(JSONObject payload) {
    send("ping", payload);
  }

  public synchronized void sendPause() {
    send("pause", new JSONObject());
  }

  /**
   * Wraps the payload as {"type", "payload"} and drops it silently when no session is open; a null
   * payload becomes an empty object and send errors are swallowed.
   */
  private synchronized void send(String type, JSONObject payload) {
    WebSocket socket = activeWebSocket;
    if (socket == null || stopped) {
      return;
    }

    try {
      JSONObject message = new JSONObject();
      message.put("type", type);
      message.put("payload", payload == null ? new JSONObject() : payload);
      socket.send(message.toString());
    } catch (Exception ignored) {
    }
  }

  private synchronized void openConnection(String authToken, String gameRef) {
    // A reconnect finds the socket a later start() already opened.
    if (stopped || authToken.isEmpty() || activeWebSocket != null) {
      return;
    }

    Request request = new Request.Builder()
        .url(websocketUrl(REALTIME_URL, gameRef))
        .header("Authorization", "Bearer " + authToken)
        .header("Upgrade", "websocket")
        .build();

    // Each listener callback compares against activeWebSocket so events from a replaced or closed
    // socket are ignored; these callbacks run on OkHttp threads, and the close and failure ones take
    // the lock so they cannot clear a socket a concurrent start() just opened.
    activeWebSocket = client.newWebSocket(request, new WebSocketListener() {
      @Override
      public void onOpen(WebSocket webSocket, Response response) {
        if (activeWebSocket == webSocket) {
          connected = true;
        }
      }

      @Override
      public void onMessage(WebSocket webSocket, String text) {
        if (activeWebSocket != webSocket) {
          return;
        }

        try {
          JSONObject message = new JSONObject(text);
          // A missing or non-object data field becomes an empty object, so listeners always get a
          // non-null JSONObject; unknown events fall through the switch.
          String event = message.optString("event", "");
          JSONObject data = message.optJSONObject("data");
          if (data == null) {
            data = new JSONObject();
          }

          switch (event) {
            case "connected":
              notifyConnected(data);
              break;

            case "lobby-stats":
            case "blitz-lobby-stats":
              notifyLobbyStats(data);
              break;

            case "blitz-lobby-message":
              notifyLobbyMessage(data);
              // A lobby message also counts as a game start when any of three flags is true;
              // listeners then get onLobbyMessage followed by onGameStarted.
              if (data.optBoolean("gameStarted", false)
                  || data.optBoolean("game_started", false)
                  || data.optBoolean("m", false)) {
                notifyGameStarted(data);
              }
              break;

            case "game-started":
              notifyGameStarted(data);
              break;

            case "error":
              notifyLobbyError(data.optString("message", "Blitz lobby error"));
              break;
          }
        } catch (Exception ignored) {
        }
      }

      @Override
      public void onClosing(WebSocket webSocket, int code, String reason) {
        synchronized (BlitzLobbyRealtimeManager.this) {
          if (activeWebSocket == webSocket) {
            connected = false;
            activeWebSocket = null;
          }
        }
      }

      @Override
      public void onClosed(WebSocket webSocket, int code, String reason) {
        synchronized (BlitzLobbyRealtimeManager.this) {
          if (activeWebSocket == webSocket) {
            connected = false;
            activeWebSocket = null;
          }
          // Runs even if this socket was no longer the active one; the reopen then only happens if
          // no socket is open when it fires.
          if (!stopped && authToken.equals(activeToken) && gameRef.equals(activeGameRef)) {
            scheduleReconnect(authToken, gameRef);
          }
        }
      }

      @Override
      public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        synchronized (BlitzLobbyRealtimeManager.this) {
          if (activeWebSocket == webSocket) {
            connected = false;
            activeWebSocket = null;
            // Unlike onClosed, a failure reconnects only when the failed socket was still the
            // active one.
            scheduleReconnect(authToken, gameRef);
          }
        }
      }
    });
  }

  /**
   * Each notify method posts to the main looper, so listeners run on the UI thread in arrival
   * order, all sharing one data instance.
   */
  private void notifyConnected(JSONObject data) {
    mainHandler.post(() -> {
      for (Listener listener : listeners) {
        listener.onConnected(data);
      }
    });
  }

  private void notifyLobbyStats(JSONObject data) {
    mainHandler.post(() -> {
      for (Listener listener : listeners) {
        listener.onLobbyStats(data);
      }
    });
  }

  private void notifyLobbyMessage(JSONObject data) {
    mainHandler.post(() -> {
      for (Listener listener : listeners) {
        listener.onLobbyMessage(data);
      }
    });
  }

  private void notifyGameStarted(JSONObject data) {
    mainHandler.post(() -> {
      for (Listener listener : listeners) {
        listener.onGameStarted(data);
      }
    });
  }

  private void notifyLobbyError(String message) {
    mainHandler.post(() -> {
      for (Listener listener : listeners) {
        listener.onLobbyError(message);
      }
    });
  }

  /**
   * Waits a fixed 1000 ms, then re-checks under the lock, so a stop or a start with another token
   * or ref during the wait cancels the reopen.
   */
  private void scheduleReconnect(String authToken, String gameRef) {
    mainHandler.postDelayed(() -> {
      synchronized (BlitzLobbyRealtimeManager.this) {
        if (!stopped && authToken.equals(activeToken) && gameRef.equals(activeGameRef)) {
          openConnection(authToken, gameRef);
        }
      }
    }, 1000L);
  }

  private static String websocketUrl(String httpUrl, String gameRef) {
    // Swaps the scheme for its WebSocket form, https to wss and http to ws, and appends the
    // encoded ref as the game_ref query parameter.
    String socketUrl = httpUrl.replace("https://", "wss://").replace("http://", "ws://");
    return socketUrl + "?game_ref=" + urlEncode(gameRef);
  }

  private static String urlEncode(String value) {
    try {
      // Form encoding, so a space becomes "+"; UTF-8 is a required charset, so the raw-value
      // fallback only covers the checked exception.
      return URLEncoder.encode(value, "UTF-8");
    } catch (Exception e) {
      return value;
    }
  }
}
