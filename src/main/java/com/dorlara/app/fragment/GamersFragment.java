/*
 * Shows the user's gamers list, made of contacts and playmates held in the application object and
 * refreshed from a backend players endpoint. The cached list is drawn first. Then a background
 * thread fetches the endpoint, parses the JSON into Playmate objects, stores them back in the
 * application object and redraws on the UI thread. A main-looper handler repeats the fetch every
 * five seconds between onStart and onStop, and a swipe fetches with a spinner. When no entry
 * qualifies, an empty state replaces the list; both its button and row taps lead to
 * openGameOptions, which marks the chosen playmate as selected in the shared list before handing
 * off to the host activity's dialog or to a new options activity.
 */
package com.dorlara.app.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.activity.ConnectionsActivity;
import com.dorlara.app.activity.SelectExtraGameOptionsActivity;
import com.dorlara.app.activity.StartingWizardActivity;
import com.dorlara.app.adapter.PlaymateAdapter;
import com.dorlara.app.listitem.PlaymateListItem;
import com.dorlara.app.model.Playmate;
import com.dorlara.app.model.StakeRange;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamersFragment extends Fragment {
    private static final String BASE_URL = "https://game-backend.example";
    /**
     * Bound to the main looper, so refreshRunnable runs on the UI thread, where fetchGamers reads
     * the fetching flag and the view fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            fetchGamers(false);
            // Reschedules itself, so once posted it repeats every 5000 ms until removeCallbacks
            // runs; fetchGamers returning early on an in-flight request does not break the chain.
            handler.postDelayed(this, 5000);
        }
    };
    private RecyclerView rvWidget;
    private SwipeRefreshLayout swipeContainer;
    private View emptyState;
    private TextView emptyHeading;
    private TextView emptyText;
    private Button emptyButton;
    private PlaymateAdapter adapter;
    /**
     * True while a background request is outstanding; cleared on the UI thread by each outcome, or
     * from the worker thread by runOnUiThreadSafe when the fragment is gone.
     */
    private boolean fetching;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gamers, container, false);
        rvWidget = v.findViewById(R.id.rvWidget);
        swipeContainer = v.findViewById(R.id.swipeContainer);
        emptyState = v.findViewById(R.id.empty_state_layout);
        emptyHeading = v.findViewById(R.id.empty_state_msg_heading);
        emptyText = v.findViewById(R.id.empty_state_msg_text);
        emptyButton = v.findViewById(R.id.empty_state_action_button);

        rvWidget.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The click callback ignores its second argument and sends every row tap to
        // openGameOptions with that row's playmate.
        adapter = new PlaymateAdapter(requireContext(), (playmate, selected) -> openGameOptions(playmate));
        rvWidget.setAdapter(adapter);

        // A swipe fetches with showProgress true, so failures show a toast; the periodic and
        // onStart fetches pass false and fail without a message.
        swipeContainer.setOnRefreshListener(() -> fetchGamers(true));
        swipeContainer.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Cached playmates are drawn at once, so the screen is not blank while the request runs.
        renderGamers(MyApplication.getInstance().getPlaymates());
        // If onStart follows while this request is still in flight, its own fetch is skipped by
        // the fetching guard.
        fetchGamers(true);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        MyApplication.getInstance().syncContacts();
        MyApplication.getInstance().updatePresence(true);
        renderGamers(MyApplication.getInstance().getPlaymates());
        fetchGamers(false);
        // Removing first leaves one pending refresh even if onStart runs twice without onStop;
        // otherwise a second self-repeating chain would be queued.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 5000);
    }

    @Override
    public void onStop() {
        // Stops polling while hidden; a request already running still completes and is delivered
        // if the fragment is still added.
        handler.removeCallbacks(refreshRunnable);
        super.onStop();
    }

    private void fetchGamers(boolean showProgress) {
        String token = MyApplication.getInstance().getToken();
        // A missing or blank token skips the request and shows the login message with no button,
        // leaving the fetching flag untouched.
        if (token == null || token.trim().isEmpty()) {
            showEmpty("Please login again", "Sign in to see gamers", false);
            return;
        }
        // Only one request runs at a time. Each outcome clears the flag (on the UI thread, or at
        // once when the fragment is detached), so the timer, swipe and onStart calls never start
        // overlapping requests.
        if (fetching) {
            return;
        }
        fetching = true;
        if (showProgress && swipeContainer != null) {
            swipeContainer.setRefreshing(true);
        }

        // Each request runs on a new plain thread, since network calls cannot run on the main
        // thread; the token read above is the one sent, even if it changes meanwhile.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(BASE_URL + "/v1/players?context=gamers").openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // getResponseCode performs the request; the code also decides which stream
                // readResponse reads.
                int code = conn.getResponseCode();
                String response = readResponse(conn, code);
                // A body that is not a JSON object throws here and lands in the catch, which
                // redraws the cached list.
                JSONObject json = new JSONObject(response);
                // Both a non-2xx status and a 2xx body without success true count as failures; for
                // example, 200 with {"success":false,"message":"x"} shows x when showProgress is
                // set.
                if (code < 200 || code >= 300 || !json.optBoolean("success", false)) {
                    String message = json.optString("message", "Could not fetch gamers");
                    runOnUiThreadSafe(() -> {
                        fetching = false;
                        stopRefreshing();
                        if (showProgress) {
                            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                        }
                        // On failure the cache is left as it was and redrawn, so the list keeps
                        // its last good contents.
                        renderGamers(MyApplication.getInstance().getPlaymates());
                    });
                    return;
                }

                // "data" is either the list itself or an object holding it under "playmates"
                JSONArray data = json.optJSONArray("data");
                if (data == null) {
                    JSONObject object = json.optJSONObject("data");
                    data = object == null ? null : object.optJSONArray("playmates");
                }
                // Parsing runs on the worker thread; a missing array gives an empty list, which
                // then replaces the cache.
                ArrayList<Playmate> gamers = parsePlaymates(data);
                runOnUiThreadSafe(() -> {
                    fetching = false;
                    // The cache is replaced before drawing, so openGameOptions and later failed
                    // fetches see the fresh list.
                    MyApplication.getInstance().setPlaymates(gamers);
                    renderGamers(gamers);
                    stopRefreshing();
                });
            } catch (Exception e) {
                runOnUiThreadSafe(() -> {
                    fetching = false;
                    stopRefreshing();
                    if (showProgress) {
                        Toast.makeText(requireContext(), "Could not load gamers", Toast.LENGTH_SHORT).show();
                    }
                    renderGamers(MyApplication.getInstance().getPlaymates());
                });
            } finally {
                if (conn != null) {
                    // Runs for success, failure and exception alike, after the body has been fully
                    // read.
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Only entries with isContact or isPlaymate equal to 1 are shown; for example, flags 0 and 1
     * show, while 0 and 0 stay in the cache but are hidden. Each shown entry has its selection and
     * animation flags reset, which changes the cached objects. showLastInteraction is recomputed
     * from a non-blank lastInteractionAt, overriding the parsed value.
     */
    private void renderGamers(List<Playmate> playmates) {
        ArrayList<PlaymateListItem> list = new ArrayList<>();
        if (playmates != null) {
            for (Playmate playmate : playmates) {
                if (playmate == null) {
                    continue;
                }
                if (playmate.getIsContact() == 1 || playmate.getIsPlaymate() == 1) {
                    playmate.setSelected(false);
                    playmate.setShowLastInteraction(playmate.getLastInteractionAt() != null &&
                            !playmate.getLastInteractionAt().trim().isEmpty());
                    playmate.setShowSelectionAnimation(false);
                    list.add(new PlaymateListItem(playmate));
                }
            }
        }
        // Submitted even when empty, so stale rows are cleared before the empty state covers them.
        adapter.submitList(list);
        if (list.isEmpty()) {
            // With contacts access the user is told to challenge players; without it the user is
            // invited to connect contacts.
            if (hasContactsPermission()) {
                showEmpty("No Gamers Yet", "Build your gamers list by challenging online players", true, "Challenge Players");
            } else {
                showEmpty("V1JA is better with friends", "Let us connect you with your friends on your contact book who are on V1JA", true, "Let's Do it");
            }
            return;
        }
        if (rvWidget != null) {
            rvWidget.setVisibility(View.VISIBLE);
        }
        if (swipeContainer != null) {
            swipeContainer.setVisibility(View.VISIBLE);
        }
        if (emptyState != null) {
            emptyState.setVisibility(View.GONE);
        }
    }

    /**
     * The button text is still set even when showButton hides the button.
     */
    private void showEmpty(String heading, String message, boolean showButton) {
        showEmpty(heading, message, showButton, "Challenge Players");
    }

    private void showEmpty(String heading, String message, boolean showButton, String buttonText) {
        if (swipeContainer != null) {
            swipeContainer.setVisibility(View.GONE);
        }
        if (rvWidget != null) {
            rvWidget.setVisibility(View.GONE);
        }
        if (emptyState != null) {
            emptyState.setVisibility(View.VISIBLE);
        }
        if (emptyHeading != null) {
            emptyHeading.setText(heading);
        }
        if (emptyText != null) {
            emptyText.setText(message);
        }
        if (emptyButton != null) {
            emptyButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
            emptyButton.setText(buttonText);
            // The listener is set again on each call and checks permission when tapped, not when
            // the empty state was shown.
            emptyButton.setOnClickListener(v -> {
                if (hasContactsPermission()) {
                    openGameOptions(null);
                } else {
                    startActivity(new Intent(requireContext(), StartingWizardActivity.class));
                }
            });
        }
    }

    /**
     * Read and write contacts permissions must both be granted; missing either one counts as no
     * access.
     */
    private boolean hasContactsPermission() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * With null, as from the empty-state button, no selection changes and the options screen opens
     * with no preselection. With a playmate, the cached list is copied and the entry with the same
     * uuid is marked selected while every other entry is cleared. If none matches, the playmate
     * itself is appended as selected, and the result is stored back.
     */
    private void openGameOptions(Playmate playmate) {
        ArrayList<Playmate> allPlaymates = new ArrayList<>(MyApplication.getInstance().getPlaymates());
        String selectedId = playmate == null ? "" : playmate.getUuid();
        if (playmate != null) {
            boolean found = false;
            for (Playmate item : allPlaymates) {
                if (selectedId.equals(item.getUuid())) {
                    found = true;
                    item.setSelected(true);
                } else {
                    item.setSelected(false);
                }
            }
            if (!found) {
                playmate.setSelected(true);
                allPlaymates.add(playmate);
            }
            MyApplication.getInstance().setPlaymates(allPlaymates);
        }

        // Inside ConnectionsActivity a tapped playmate goes straight to its request dialog with
        // fixed game, currency and stake values instead of the options screen.
        if (playmate != null && getActivity() instanceof ConnectionsActivity) {
            ArrayList<Playmate> selected = new ArrayList<>();
            selected.add(playmate);
            ((ConnectionsActivity) getActivity()).showGameRequestDialog(selected, "kadi", "Coins", 1000);
            return;
        }

        Intent i = new Intent(requireContext(), SelectExtraGameOptionsActivity.class);
        i.putExtra("GAME", "Kadi");
        i.putExtra("GAME_REF", "kadi");
        // An empty selectedId means no playmate was passed, so the extra is omitted.
        if (!selectedId.isEmpty()) {
            i.putExtra("PRESELECT_PLAYMATE_ID", selectedId);
        }
        startActivity(i);
    }

    /**
     * Items that are not objects, or whose id is blank or repeats an earlier one, are skipped, so
     * the first occurrence of an id wins; with a null array the result is an empty list.
     */
    private ArrayList<Playmate> parsePlaymates(JSONArray data) {
        ArrayList<Playmate> list = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        if (data == null) {
            return list;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject object = data.optJSONObject(i);
            if (object == null) {
                continue;
            }

            Playmate playmate = new Playmate();
            // uuid is preferred, and userId is read only when uuid is absent; neither key gives an
            // empty id, which is skipped.
            playmate.setUuid(object.optString("uuid", object.optString("userId", "")));
            if (playmate.getUuid() == null || playmate.getUuid().trim().isEmpty() || seen.contains(playmate.getUuid())) {
                continue;
            }
            seen.add(playmate.getUuid());
            playmate.setName(object.optString("name", "Player"));
            playmate.setPhone(object.optString("phone", ""));
            playmate.setProfileImage(object.optString("profileImage", object.optString("profile_image", "")));
            playmate.setKashScore((float) object.optDouble("kashScore", 0));
            playmate.setCoinScore((float) object.optDouble("coinScore", 0));
            playmate.setIsBusy(object.optInt("isBusy", 0));
            playmate.setIsPlaying(object.optInt("isPlaying", 0));
            playmate.setIsContact(object.optInt("isContact", 0));
            playmate.setIsInService(object.optInt("isInService", 0));
            playmate.setIsOnForeground(object.optInt("isOnForeground", 0));
            // Unlike the other flags this defaults to 1, so entries lacking it pass renderGamers'
            // filter.
            playmate.setIsPlaymate(object.optInt("isPlaymate", 1));
            playmate.setIsVerified(object.optInt("isVerified", 0));
            playmate.setIsActive(object.optInt("isActive", 0));
            playmate.setOneOnOneGames(object.optInt("oneOnOneGames", 0));
            playmate.setOneOnOneGamesWon(object.optInt("oneOnOneGamesWon", 0));
            playmate.setOneOnOneGamesLost(object.optInt("oneOnOneGamesLost", 0));
            playmate.setLastInteractionAt(object.optString("lastInteractionAt", ""));
            playmate.setAppVersion(object.optString("appVersion", "1.0.0"));
            playmate.setVersionCode(object.optInt("versionCode", 1));
            playmate.setStakeArray(parseStakeArray(object.optJSONArray("stakeArray")));
            playmate.setShowLastInteraction(object.optBoolean("showLastInteraction", false));
            playmate.setShowSelectionAnimation(false);
            playmate.setSelected(false);
            list.add(playmate);
        }
        return list;
    }

    /**
     * Each field is read from its camelCase key first and its snake_case key second, defaulting to
     * 0 or empty; for example, {"min_stake":50} gives minStake 50. Non-object items are skipped,
     * and null gives an empty list.
     */
    private ArrayList<StakeRange> parseStakeArray(JSONArray array) {
        ArrayList<StakeRange> stakes = new ArrayList<>();
        if (array == null) {
            return stakes;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            StakeRange stakeRange = new StakeRange();
            stakeRange.setCurrencyId(object.optInt("currencyId", object.optInt("currency_id", 0)));
            stakeRange.setCurrencyTitle(object.optString("currencyTitle", object.optString("currency_title", "")));
            stakeRange.setGameId(object.optInt("gameId", object.optInt("game_id", 0)));
            stakeRange.setGameTitle(object.optString("gameTitle", object.optString("game_title", "")));
            stakeRange.setMinStake(object.optInt("minStake", object.optInt("min_stake", 0)));
            stakeRange.setMaxStake(object.optInt("maxStake", object.optInt("max_stake", 0)));
            stakeRange.setOptimalStake(object.optInt("optimalStake", object.optInt("optimal_stake", 0)));
            stakes.add(stakeRange);
        }
        return stakes;
    }

    /**
     * 2xx codes read the normal stream and others the error stream. A null stream yields "{}",
     * which parses but has no success flag, so it counts as a failure. Lines are joined without
     * separators, which the JSON parser accepts.
     */
    private String readResponse(HttpURLConnection conn, int code) throws Exception {
        InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
        if (stream == null) {
            return "{}";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        reader.close();
        return response.toString();
    }

    /**
     * Called on every outcome, so a swipe spinner never stays on; it has no effect if no spinner
     * was shown.
     */
    private void stopRefreshing() {
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
        }
    }

    private void runOnUiThreadSafe(Runnable runnable) {
        // Results that arrive after the fragment is detached are dropped, so requireContext is
        // never called without an activity; the fetch still ends, so the fragment fetches again
        // once it is attached.
        if (getActivity() != null && isAdded()) {
            getActivity().runOnUiThread(runnable);
        } else {
            fetching = false;
        }
    }
}
