/*
 * Shows the signed-in user's play history as a list grouped under date headers, with an
 * empty-state screen that offers to start a game when there is nothing to show. onCreateView
 * builds the views and adapter and starts a fetch, and onStart asks for another. fetchHistory
 * calls the history endpoint on a background thread with the stored token, parseHistory turns the
 * activity rows into header and game items, and the result replaces the shared items list on the
 * UI thread through runOnUiThreadSafe. The fetching flag is set before the thread starts and is
 * cleared when the request finishes, which drops overlapping fetches. Tapping an item that has
 * opponents passes them to the host's game request dialog when the host is ConnectionsActivity.
 */
package com.dorlara.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.activity.ConnectionsActivity;
import com.dorlara.app.activity.SelectExtraGameOptionsActivity;
import com.dorlara.app.adapter.GameHistoryAdapter;
import com.dorlara.app.model.Playmate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameHistoryFragment extends Fragment {
    private static final String BASE_URL = "https://backend.example";

    /**
     * Header rows and game rows in display order; the adapter is given this same instance, so it
     * is only cleared and refilled on the UI thread and followed by notifyDataSetChanged.
     */
    private final ArrayList<GameHistoryAdapter.HistoryItem> items = new ArrayList<>();

    private RecyclerView rvWidget;
    private GameHistoryAdapter adapter;
    private SwipeRefreshLayout swipeContainer;
    private View emptyState;
    /**
     * True while a history request is outstanding.
     */
    private boolean fetching = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_history, container, false);

        rvWidget = view.findViewById(R.id.rvWidget);
        swipeContainer = view.findViewById(R.id.swipeContainer);
        emptyState = view.findViewById(R.id.empty_state_layout);

        rvWidget.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Taps on a row go to openRematchDialog.
        adapter = new GameHistoryAdapter(requireContext(), items, this::openRematchDialog);
        rvWidget.setAdapter(adapter);

        // The refresh container may be absent from the layout, so every use of it is null-checked.
        if (swipeContainer != null) {
            swipeContainer.setOnRefreshListener(() -> fetchHistory(true));
            swipeContainer.setColorSchemeResources(
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light
            );
        }

        // The list starts hidden behind the empty state until a fetch returns at least one row.
        showEmptyState(view);
        fetchHistory(true);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On first display this follows the fetch from onCreateView and is usually dropped by the
        // fetching flag; on later returns it refreshes without showing the spinner.
        fetchHistory(false);
    }

    private void fetchHistory(boolean pullToRefresh) {
        String token = MyApplication.getInstance().getToken();
        // With no token, or with a fetch already running, nothing is sent, but the spinner is
        // stopped so a swipe does not leave it spinning.
        if (token == null || token.trim().isEmpty() || fetching) {
            stopRefreshing();
            return;
        }
        // Cleared only when the request ends (in the UI-thread callbacks, or at once when the
        // fragment is detached), so a second call from onStart or a swipe while a request is in
        // flight is dropped instead of starting a parallel fetch.
        fetching = true;
        // The container is made visible because showEmptyState may have hidden it, and the spinner
        // would not show otherwise.
        if (pullToRefresh && swipeContainer != null) {
            swipeContainer.setVisibility(View.VISIBLE);
            swipeContainer.setRefreshing(true);
        }

        // The request runs off the main thread because Android forbids network calls there.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(BASE_URL + "/v1/play-history");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                int statusCode = connection.getResponseCode();
                // For non-2xx codes the error stream is read, so a JSON error body still parses
                // and simply fails the success check below.
                String responseBody = readResponse(connection, statusCode);
                JSONObject jsonObject = new JSONObject(responseBody);
                // Both a 2xx code and "success": true are needed; a parseable failure loads an
                // empty list, which clears the rows on screen.
                boolean successFlag = statusCode >= 200 && statusCode < 300 && jsonObject.optBoolean("success", false);

                JSONObject data = jsonObject.optJSONObject("data");
                JSONArray activities = data != null ? data.optJSONArray("activities") : null;
                // Activities are accepted either under data.activities or at the top level.
                if (activities == null) activities = jsonObject.optJSONArray("activities");
                ArrayList<GameHistoryAdapter.HistoryItem> loadedItems = successFlag ? parseHistory(activities) : new ArrayList<>();

                runOnUiThreadSafe(() -> {
                    fetching = false;
                    stopRefreshing();
                    items.clear();
                    items.addAll(loadedItems);
                    adapter.notifyDataSetChanged();
                    if (items.isEmpty()) {
                        showEmptyState(requireView());
                    } else {
                        if (emptyState != null) emptyState.setVisibility(View.GONE);
                        if (swipeContainer != null) swipeContainer.setVisibility(View.VISIBLE);
                        if (rvWidget != null) rvWidget.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                runOnUiThreadSafe(() -> {
                    fetching = false;
                    stopRefreshing();
                    // On an exception, such as a timeout or a non-JSON body, the rows already
                    // shown are kept and the empty state appears only if there were none.
                    if (items.isEmpty()) showEmptyState(requireView());
                });
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    /**
     * Rows are expected in date order: a header is added whenever the day label differs from the
     * previous row's, so rows for Mon, Mon, Tue give header, item, item, header, item, while rows
     * that alternate between days repeat headers. A row whose date does not parse has an empty
     * label, which matches the initial lastHeader, so such rows at the start get no header.
     */
    private ArrayList<GameHistoryAdapter.HistoryItem> parseHistory(JSONArray activities) {
        ArrayList<GameHistoryAdapter.HistoryItem> parsed = new ArrayList<>();
        if (activities == null) return parsed;
        String currentUserId = currentUserId();
        String lastHeader = "";

        for (int i = 0; i < activities.length(); i++) {
            JSONObject row = activities.optJSONObject(i);
            if (row == null) continue;

            String activityCreatedAt = row.optString("created_at", "");
            String header = friendlyDate(activityCreatedAt);
            if (!header.equals(lastHeader)) {
                parsed.add(GameHistoryAdapter.HistoryItem.header(header));
                lastHeader = header;
            }

            JSONArray playersJson = row.optJSONArray("players");
            ArrayList<Playmate> players = new ArrayList<>();
            String firstOpponentName = "";
            String firstOpponentImage = "";
            if (playersJson != null) {
                for (int p = 0; p < playersJson.length(); p++) {
                    JSONObject playerRow = playersJson.optJSONObject(p);
                    if (playerRow == null) continue;
                    // The id comes from user_id, falling back to uuid; the current user is
                    // skipped, so players holds only opponents.
                    String playerId = playerRow.optString("user_id", playerRow.optString("uuid", ""));
                    if (playerId.equals(currentUserId)) continue;
                    Playmate playmate = new Playmate();
                    playmate.setUuid(playerId);
                    playmate.setName(playerRow.optString("name", "Player"));
                    playmate.setPhone(playerRow.optString("phone", ""));
                    playmate.setProfileImage(playerRow.optString("profile_image", playerRow.optString("profileImage", "")));
                    playmate.setIsActive(1);
                    playmate.setIsPlaymate(1);
                    players.add(playmate);
                    // The first opponent with a non-empty name and image supplies the row's name
                    // and picture.
                    if (firstOpponentName.isEmpty()) firstOpponentName = playmate.getName();
                    if (firstOpponentImage.isEmpty()) firstOpponentImage = playmate.getProfileImage();
                }
            }
            if (firstOpponentName.isEmpty()) firstOpponentName = "Player";
            // Example: opponents Ann, Ben and Cy give the name "Ann +2".
            if (players.size() > 1) firstOpponentName += " +" + (players.size() - 1);

            String gameRef = row.optString("game_type", "kadi");
            String stakeType = row.optString("stake_type", "Kash");
            int stakeAmount = row.optInt("stake_amount", 0);
            int payout = row.optInt("win_amount", 0);
            // Without a reported win amount, estimate it as the whole pot minus 10%
            if (payout <= 0 && players.size() > 0) {
                // Example: a stake of 100 with 3 opponents gives floor(100 × 4 × 0.9) = 360.
                payout = (int) Math.floor(stakeAmount * (players.size() + 1) * 0.9);
            }
            String myStatus = row.optString("my_status", "");
            // The explicit null check keeps a JSON null winner from being read as text.
            String winnerId = row.isNull("winner_id") ? "" : row.optString("winner_id", "");

            // The outcome is derived from winner_id only when my_status is neither won nor lost
            // and both ids are known.
            if (!myStatus.equalsIgnoreCase("won")
                    && !myStatus.equalsIgnoreCase("lost")
                    && !winnerId.isEmpty()
                    && !currentUserId.isEmpty()) {
                myStatus = winnerId.equals(currentUserId) ? "won" : "lost";
            }

            String invStatus = row.optString("status", "");
            String activityType = row.optString("activity_type", "game_play");
            String initiatedBy = row.optString("initiated_by_uuid", "");
            Log.e("HISTORY_DEBUG", "activityType=" + activityType + ", myStatus=" + myStatus + ", winnerId=" + winnerId + ", inviteStatus=" + invStatus + ", gameRef=" + gameRef);

            boolean isRequest = "game_request".equals(activityType);
            // A row counts as incoming only when someone other than the current user started it;
            // an empty initiator counts as outgoing.
            boolean isIncoming =  !initiatedBy.isEmpty() && !initiatedBy.equals(currentUserId);

            String timeText = friendlyTime(activityCreatedAt);
            String type = "";
            // Example: stake 1500, type Kash, game kadi gives "1,500 Kash Kadi".
            String baseMatchChallenge = formatAmount(stakeAmount) + " " + stakeType + " " + titleForGame(gameRef);

            // Missed, expired or rejected in either my_status or the invite status marks the
            // request as unanswered.
            boolean isExpiredOrMissed = myStatus.equalsIgnoreCase("missed") || myStatus.equalsIgnoreCase("expired") || myStatus.equalsIgnoreCase("rejected")
                                      || invStatus.equalsIgnoreCase("missed") || invStatus.equalsIgnoreCase("expired") || invStatus.equalsIgnoreCase("rejected");

            String displayTitle = "";
            String displaySubtitle = "";

            // The type string takes one of missed_incoming, outgoing_request, or incoming or
            // outgoing with an optional _win or _loss suffix; played games and still-open invites
            // with no outcome get no subtitle.
            if (isRequest && isExpiredOrMissed) {
                if (isIncoming) {
                    displayTitle = "Missed " + baseMatchChallenge + " Invite";
                    type = "missed_incoming";
                } else {
                    displayTitle = baseMatchChallenge + " Invite";
                    displaySubtitle = ": Not Answered";
                    type = "outgoing_request";
                }
            } else {
                type = isIncoming ? "incoming" : "outgoing";
                displayTitle = baseMatchChallenge + (isRequest ? " Invite" : " Game");
                if (myStatus.equalsIgnoreCase("won")) {
                    type += "_win";
                    displaySubtitle = ": won " + formatAmount(payout);
                } else if (myStatus.equalsIgnoreCase("lost")) {
                    type += "_loss";
                    displaySubtitle = ": lost";
                } else {
                    displaySubtitle = "";
                }
            }

            GameHistoryAdapter.HistoryItem item = new GameHistoryAdapter.HistoryItem(firstOpponentName, displayTitle, displaySubtitle, timeText, type);
            item.gameRef = gameRef;
            // The title shows the raw stake type, while the rematch data carries the normalized
            // one.
            item.stakeType = normalizeStakeType(stakeType);
            item.stakeAmount = stakeAmount;
            item.players = players;
            item.profileImage = firstOpponentImage;
            parsed.add(item);
        }
        return parsed;
    }

    /**
     * Hides the list and refresh container and fills the empty-state texts; root must be the
     * fragment's view, since the heading, message and button are looked up in it.
     */
    private void showEmptyState(View root) {
        if (rvWidget != null) rvWidget.setVisibility(View.GONE);
        if (swipeContainer != null) swipeContainer.setVisibility(View.GONE);
        if (emptyState != null) emptyState.setVisibility(View.VISIBLE);
        TextView heading = root.findViewById(R.id.empty_state_msg_heading);
        TextView msg = root.findViewById(R.id.empty_state_msg_text);
        Button action = root.findViewById(R.id.empty_state_action_button);
        if (heading != null) heading.setText("No Game History Yet");
        if (msg != null) msg.setText("Build your history by challenging online players");
        if (action != null) {
            action.setText("Challenge Players");
            action.setVisibility(View.VISIBLE);
            // The button always opens the game options screen preset to Kadi.
            action.setOnClickListener(v -> {
                Intent intent = new Intent(requireContext(), SelectExtraGameOptionsActivity.class);
                intent.putExtra("GAME", "Kadi");
                intent.putExtra("GAME_REF", "kadi");
                startActivity(intent);
            });
        }
    }

    private void openRematchDialog(GameHistoryAdapter.HistoryItem item) {
        // Rows with no opponents ignore the tap.
        if (item == null || item.players == null || item.players.isEmpty()) return;
        // Under any other host activity the tap does nothing.
        if (getActivity() instanceof ConnectionsActivity) {
            ((ConnectionsActivity) getActivity()).showGameRequestDialog(item.players, item.gameRef, item.stakeType, item.stakeAmount);
        }
    }

    /**
     * Lines are joined without separators, which leaves JSON intact; a missing stream yields "{}",
     * which parses but fails the success check.
     */
    private String readResponse(HttpURLConnection connection, int code) throws Exception {
        InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        if (stream == null) return "{}";
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) response.append(line);
        reader.close();
        return response.toString();
    }

    private void stopRefreshing() {
        if (swipeContainer != null) swipeContainer.setRefreshing(false);
    }

    private void runOnUiThreadSafe(Runnable action) {
        // Results arriving after the fragment is detached are dropped, so requireView and
        // requireContext are not reached without a host; the fetch still ends, so the fragment
        // fetches again once it is attached.
        if (getActivity() == null || !isAdded()) {
            fetching = false;
            return;
        }
        getActivity().runOnUiThread(action);
    }

    /**
     * Looks for the id at user.id, then data.user.id, then data.id, then the top-level id; for
     * example {"data":{"user":{"id":"7"}}} gives "7". Missing or unparseable session JSON gives
     * "", and then parseHistory only drops players whose own id is empty.
     */
    private String currentUserId() {
        try {
            JSONObject session = new JSONObject(MyApplication.getInstance().getUserJson());
            JSONObject user = session.optJSONObject("user");
            if (user != null && !user.optString("id", "").isEmpty()) return user.optString("id", "");

            JSONObject data = session.optJSONObject("data");
            if (data != null) {
                JSONObject dataUser = data.optJSONObject("user");
                if (dataUser != null && !dataUser.optString("id", "").isEmpty()) return dataUser.optString("id", "");
                if (!data.optString("id", "").isEmpty()) return data.optString("id", "");
            }

            return session.optString("id", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Matching is by substring and ignores case, so "ak47_ranked" gives AK47, "blitz" gives Kadi
     * Kwikies, and anything else, including null, gives Kadi.
     */
    private String titleForGame(String gameRef) {
        String normalized = gameRef == null ? "" : gameRef.toLowerCase(Locale.US);
        if (normalized.contains("ak47")) return "AK47";
        if (normalized.contains("kwikies") || normalized.contains("blitz")) return "Kadi Kwikies";
        return "Kadi";
    }

    private String normalizeStakeType(String stakeType) {
        // Anything but "coins" in any case, including null, becomes Kash.
        return stakeType != null && stakeType.equalsIgnoreCase("coins") ? "Coins" : "Kash";
    }

    private String formatAmount(int amount) {
        // US grouping, for example 12500 becomes "12,500".
        return NumberFormat.getNumberInstance(Locale.US).format(amount);
    }

    private String friendlyTime(String value) {
        Date date = parseDate(value);
        if (date == null) return "";
        // Hour and minute with AM/PM, such as "3:05 PM", or "" when the date does not parse.
        return new SimpleDateFormat("h:mm a", Locale.US).format(date);
    }

    private String friendlyDate(String value) {
        Date date = parseDate(value);
        if (date == null) return "";
        // Short weekday, month and day in US English; this label is what parseHistory compares to
        // group rows.
        return new SimpleDateFormat("EEE, MMM d", Locale.US).format(date);
    }

    private Date parseDate(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        // A trailing Z is turned into +0000 so the Z pattern, which expects a numeric offset,
        // accepts UTC stamps; example: "2020-01-01T10:00:00.000Z" becomes "...000+0000" and
        // matches the first format.
        String cleaned = value.replace("Z", "+0000");
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd HH:mm:ss"};
        // Formats are tried in order and the first that parses wins; the last has no offset, so
        // the default time zone set below decides its meaning.
        for (String format : formats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                sdf.setTimeZone(TimeZone.getDefault());
                return sdf.parse(cleaned);
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
