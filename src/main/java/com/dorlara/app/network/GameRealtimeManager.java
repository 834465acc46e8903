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

/*
 * The game table's socket (one shared instance, MyApplication.getGameRealtimeManager()).
 *
 * Wire format
 *   URL     wss://game-backend.example/v1/game/realtime?invite_id=<URL-encoded invite id>
 *           headers "Authorization: Bearer <token>", "Upgrade: websocket".
 *   Sent    {"type": <payload.action>, "payload": <the object GameManager.sendGameAction builds>}
 *           payload = {"invite_id", "gameStateID" (= invite id), "action", "gameType",
 *                      play-card / other card actions: "playedCards": ONE card object
 *                          {rank 1..13, suit 1 clubs|2 hearts|3 spades|4 diamonds, uid, ...,
 *                           an Ace also "chosenSuit" and "cardActionMetadata": "clubs"|"diamonds"|"hearts"|"spades"},
 *                      pick-card: "source": "play_stack"|"", "fromPlayStack": bool,
 *                      send-game-message: "messageType": "emoji"|"voice_note", "messageData",
 *                      rearrange-own-cards: "myCards": the whole reordered hand}
 *           actions: play-card, pick-card, rearrange-own-cards, switch-player, skip-multi-play,
 *                    self-exit-game, send-game-message, refresh-game-manager, game-time-out.
 *           The server reads payload.action; type only repeats it.
 *   Received {"event": <e>, "data": {...}} (a missing data is {}):
 *           "connected"          data may carry "gameState"; a state there is passed on as a push
 *           "game-state"         data is the player's own view of the full state (same shape as
 *                                GET /v1/game-state's data.gameState), or {"gameState": {...}}
 *           "game-action-result" data = {"success": bool, "action", "message"}; success false with
 *                                a message is also passed on as an error
 *           "error"              data = {"message"} (default "Game error")
 *   The server pushes a "game-state" to every seat after each change (its own view per seat).
 * Callbacks run on the main thread. It reconnects 1 s after a failure or close until stop();
 * frames sent while disconnected are dropped (GameManager waits for isConnected()).
 */
public class GameRealtimeManager {
  /**
   * websocketUrl turns the https scheme into wss.
   */
  private static final String REALTIME_URL = "https://game-backend.example/v1/game/realtime";

  public interface Listener {
    void onGameStateChanged(JSONObject state);

    void onGameActionResult(JSONObject response);

    void onGameError(String message);
  }

  private final OkHttpClient client = new OkHttpClient.Builder()
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(0, TimeUnit.SECONDS)
      .build();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * This set allows listeners to add or remove listeners during dispatch, and ignores duplicates.
   */
  private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

  private WebSocket activeWebSocket;
  private String activeToken = "";
  private String activeInviteId = "";
  /**
   * The manager starts stopped, so isConnected is false and sendAction throws before start.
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
   * Idempotent for the same token and invite while a socket exists; a blank token or invite stops
   * the connection instead.
   */
  public synchronized void start(String authToken, String inviteId) {
    // Values are trimmed, so the same id with stray spaces matches the active one.
    String token = authToken == null ? "" : authToken.trim();
    String invite = inviteId == null ? "" : inviteId.trim();
    if (token.isEmpty() || invite.isEmpty()) {
      stop();
      return;
    }
    // During the reconnect delay activeWebSocket is null, so start opens a socket at once. The
    // pending reconnect then finds one and does nothing.
    if (!stopped && token.equals(activeToken) && invite.equals(activeInviteId) && activeWebSocket != null) {
      return;
    }
    // Stopping first closes any old socket, and its callbacks are then ignored because
    // activeWebSocket has changed.
    stop();
    stopped = false;
    activeToken = token;
    activeInviteId = invite;
    openConnection(token, invite);
  }

  public synchronized void stop() {
    // Setting stopped makes a pending reconnect do nothing. Nulling the socket before closing
    // makes its own close callbacks ignored.
    stopped = true;
    connected = false;
    activeToken = "";
    activeInviteId = "";
    WebSocket socket = activeWebSocket;
    activeWebSocket = null;
    if (socket != null) {
      socket.close(1000, null);
    }
  }

  public synchronized boolean isConnected() {
    // connected is set only by onOpen of the current socket.
    return connected && !stopped && activeWebSocket != null;
  }

  /** Sends one game action; throws when there is no open socket so the caller can refetch. */
  public synchronized void sendAction(JSONObject payload) throws Exception {
    WebSocket socket = activeWebSocket;
    if (socket == null || stopped || !connected) {
      throw new IllegalStateException("Game connection is not open");
    }
    JSONObject message = new JSONObject();
    // type repeats payload.action, falling back to "game-action" when there is none.
    message.put("type", payload == null ? "game-action" : payload.optString("action", "game-action"));
    message.put("payload", payload == null ? new JSONObject() : payload);
    // send returns false when the socket is closing or closed, or its outgoing queue is full.
    if (!socket.send(message.toString())) {
      throw new IllegalStateException("Game action was not sent");
    }
  }

  private synchronized void openConnection(String authToken, String inviteId) {
    // Checked again because the delayed reconnect calls this after a stop may have happened.
    if (stopped || authToken.isEmpty()) {
      return;
    }

    Request request = new Request.Builder()
        .url(websocketUrl(REALTIME_URL, inviteId))
        .header("Authorization", "Bearer " + authToken)
        .header("Upgrade", "websocket")
        .build();

    // Callbacks of a replaced or closed socket are ignored by comparing with activeWebSocket.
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
          // A frame that is not JSON throws and is dropped; an unknown event falls through the
          // switch.
          JSONObject message = new JSONObject(text);
          String event = message.optString("event", "");
          JSONObject data = message.optJSONObject("data");
          // A missing data becomes {}, so the cases below need no null checks.
          if (data == null) {
            data = new JSONObject();
          }

          switch (event) {
            case "connected":
              // A connected event without a state passes nothing on.
              JSONObject initial = data.optJSONObject("gameState");
              if (initial != null) {
                notifyState(initial);
              }
              break;

            case "game-state":
              JSONObject state = data.optJSONObject("gameState");
              // Both shapes are accepted: a wrapped gameState, or the state as data itself.
              notifyState(state != null ? state : data);
              break;

            case "game-action-result":
              // The result is always passed on. A missing success counts as true, and a failure is
              // also an error only with a non-blank message.
              notifyActionResult(data);
              String failure = data.optString("message", "");
              if (!data.optBoolean("success", true) && !failure.trim().isEmpty()) {
                notifyError(failure);
              }
              break;

            case "error":
              notifyError(data.optString("message", "Game error"));
              break;
          }
        } catch (Exception ignored) {
        }
      }

      @Override
      public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answering the server's close lets onClosed run, which reconnects.
        webSocket.close(1000, null);
        if (activeWebSocket == webSocket) {
          connected = false;
        }
      }

      @Override
      public void onClosed(WebSocket webSocket, int code, String reason) {
        if (activeWebSocket == webSocket) {
          connected = false;
          // Nulling the socket lets the reconnect check pass and lets start open a new socket at
          // once.
          activeWebSocket = null;
          // The reconnect carries this socket's token and invite. If start or stop changed them in
          // the meantime, it does nothing.
          scheduleReconnect(authToken, inviteId);
        }
      }

      @Override
      public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        if (activeWebSocket == webSocket) {
          connected = false;
          activeWebSocket = null;
          scheduleReconnect(authToken, inviteId);
        }
      }
    });
  }

  private void notifyState(JSONObject state) {
    // Callbacks are posted in receive order on one main-thread handler.
    mainHandler.post(() -> {
      for (Listener listener : listeners) {
        listener.onGameStateChanged(state);
      }
    });
  }

  private void notifyActionResult(JSONObject data) {
    mainHandler.post(() -> {
      for (Listener listener : listeners) {
        listener.onGameActionResult(data);
      }
    });
  }

  private void notifyError(String message) {
    mainHandler.post(() -> {
      for (Listener listener : listeners) {
        listener.onGameError(message);
      }
    });
  }

  private void scheduleReconnect(String authToken, String inviteId) {
    mainHandler.postDelayed(() -> {
      // Locked because this runs on the main thread while socket callbacks run on the client's
      // threads.
      synchronized (GameRealtimeManager.this) {
        if (!stopped && authToken.equals(activeToken) && inviteId.equals(activeInviteId)
            && activeWebSocket == null) {
          openConnection(authToken, inviteId);
        }
      }
    }, 1000L);
  }

  private static String websocketUrl(String httpUrl, String inviteId) {
    String secureUrl = httpUrl.replace("https://", "wss://").replace("http://", "ws://");
    try {
      return secureUrl + "?invite_id=" + URLEncoder.encode(inviteId, "UTF-8");
    } catch (Exception e) {
      return secureUrl + "?invite_id=" + inviteId;
    }
  }
}
