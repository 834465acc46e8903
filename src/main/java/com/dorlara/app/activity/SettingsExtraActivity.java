/*
 * Shows one of four settings pages, chosen from intent extras, as a RecyclerView list of headers,
 * spacers, body text and setting rows built from SharedPreferences. onCreate works out the page
 * key and title, buildRows picks the builder for that page, and the adapter draws each row by its
 * type. Tapping a switch flips its stored "true"/"false" string. Tapping a text row opens a
 * single-choice dialog of fixed options. Both paths write the preference, send the change through
 * SettingsApi, then rebuild the whole list from storage, so the list re-reads the stored values
 * after every change.
 */
package com.dorlara.app.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.network.SettingsApi;
import com.dorlara.app.util.SystemBarInsets;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsExtraActivity extends AppCompatActivity {

    /**
     * Single store for every value on every page. Values are kept as strings, booleans included as
     * "true"/"false", under keys of the form "<page key>:<setting>".
     */
    private SharedPreferences settingsPrefs;
    /**
     * Held so that click handlers can swap in freshly built rows through setRows.
     */
    private SettingsAdapter adapter;
    /**
     * Selects which builder buildRows uses. It is set in onCreate and not changed after.
     */
    private String pageKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_extra);
        SystemBarInsets.configureLightScreen(this);
        SystemBarInsets.applyContentBottomPadding(this);

        // Must be assigned before buildRows runs at the end of onCreate, since every row reads its
        // current value from it.
        settingsPrefs = getSharedPreferences("decoded_settings", MODE_PRIVATE);
        pageKey = getIntent().getStringExtra("SETTING_PAGE");
        String title = getIntent().getStringExtra("ACTIVITY_TITLE");
        // The title is resolved from the key first and the key from the title second, so either
        // extra alone is enough. With neither extra, pageTitle(null) gives "Settings",
        // pageKeyFromTitle("Settings") gives "settings", and buildRows returns an empty list,
        // leaving an empty screen.
        if (title == null || title.isEmpty()) {
            title = pageTitle(pageKey);
        }
        if (pageKey == null || pageKey.isEmpty()) pageKey = pageKeyFromTitle(title);

        setupToolbar(title);

        RecyclerView rv = findViewById(R.id.rvMain);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // These rows are a snapshot of preferences at this moment. Later changes reach the list
        // only through adapter.setRows(buildRows()).
        adapter = new SettingsAdapter(buildRows());
        rv.setAdapter(adapter);
    }

    /**
     * The action bar's own title is hidden and the layout's title view shows the text instead. The
     * layout's popup button is hidden on this screen.
     */
    private void setupToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView titleView = findViewById(R.id.main_toolbar_title);
        titleView.setText(title);
        titleView.setTextSize(20);
        findViewById(R.id.button_popup).setVisibility(View.GONE);
    }

    /**
     * Maps the four known page keys to display titles. Any other key, null included, gives
     * "Settings". It mirrors pageKeyFromTitle, so a new page needs an entry in both and in
     * buildRows.
     */
    private String pageTitle(String key) {
        if ("notifications_and_sounds".equals(key)) return "Notifications and Sounds";
        if ("do_not_disturb".equals(key)) return "Do Not Disturb";
        if ("game_request_node".equals(key)) return "Game Requests";
        if ("preferred_stake".equals(key)) return "Preferred Stake";
        return "Settings";
    }

    /**
     * Unknown titles give "settings", which matches no builder in buildRows.
     */
    private String pageKeyFromTitle(String title) {
        if ("Notifications and Sounds".equals(title)) return "notifications_and_sounds";
        if ("Do Not Disturb".equals(title)) return "do_not_disturb";
        if ("Game Requests".equals(title)) return "game_request_node";
        if ("Preferred Stake".equals(title)) return "preferred_stake";
        return "settings";
    }

    /**
     * Each call returns a new list reflecting the latest stored values. An unmatched key yields an
     * empty list rather than an error.
     */
    private List<SettingsRow> buildRows() {
        if ("notifications_and_sounds".equals(pageKey)) return notificationRows();
        if ("do_not_disturb".equals(pageKey)) return doNotDisturbRows();
        if ("game_request_node".equals(pageKey)) return gameRequestRows();
        if ("preferred_stake".equals(pageKey)) return preferredStakeRows();
        return new ArrayList<>();
    }

    /**
     * Row order is display order: setting rows sit under headers, with empty-space rows between
     * sections. Defaults apply only while a key has never been written; for example, the volume
     * row shows "40" until a choice is saved.
     */
    private List<SettingsRow> notificationRows() {
        List<SettingsRow> rows = new ArrayList<>();
        // The fourth argument is the icon name. This is the only row with one, and iconRes maps it
        // to a drawable.
        rows.add(SettingsRow.setting("notifications_and_sounds:tournament_reminders", "Tournament Reminders", "Allow Tournament Reminders", "tournament_reminders", "switch", getSettingValue("notifications_and_sounds:tournament_reminders", "true"), null));
        rows.add(SettingsRow.header("Notifications for Gamers"));
        rows.add(SettingsRow.setting("notifications_and_sounds:contact_joined", "Contact Joined", "When someone in your phonebook Joins V1JA", null, "switch", getSettingValue("notifications_and_sounds:contact_joined", "true"), null));
        rows.add(SettingsRow.setting("notifications_and_sounds:rematch_available", "Rematch Available", "When someone you previously played with is back online", null, "switch", getSettingValue("notifications_and_sounds:rematch_available", "true"), null));
        rows.add(SettingsRow.setting("notifications_and_sounds:new_challenge_available", "New Challenge Available", "When a compatible player goes online", null, "switch", getSettingValue("notifications_and_sounds:new_challenge_available", "true"), null));
        rows.add(SettingsRow.emptySpace());
        rows.add(SettingsRow.header("Sounds"));
        rows.add(SettingsRow.setting("notifications_and_sounds:game_play_sounds", "Game Play Sounds", null, null, "switch", getSettingValue("notifications_and_sounds:game_play_sounds", "true"), null));
        rows.add(SettingsRow.setting("notifications_and_sounds:cheer_screen_game_sounds", "After Game Sounds", null, null, "switch", getSettingValue("notifications_and_sounds:cheer_screen_game_sounds", "true"), null));
        rows.add(SettingsRow.setting("notifications_and_sounds:invite_pending_music", "Waiting Lobby Music", null, null, "switch", getSettingValue("notifications_and_sounds:invite_pending_music", "true"), null));
        // Percentage rows display as "40%" and offer 0 to 100 in steps of 10 in the dialog.
        rows.add(SettingsRow.setting("notifications_and_sounds:invite_pending_music_volume", "Waiting Music Volume", null, null, "text", getSettingValue("notifications_and_sounds:invite_pending_music_volume", "40"), "Percentage"));
        rows.add(SettingsRow.emptySpace());
        rows.add(SettingsRow.header("Game Requests"));
        // The last argument picks the option list in optionsFor. Text values such as "Default" are
        // shown unchanged.
        rows.add(SettingsRow.setting("notifications_and_sounds:ringtone", "Ringtone", null, null, "text", getSettingValue("notifications_and_sounds:ringtone", "Default"), "ringtone_settings"));
        rows.add(SettingsRow.setting("notifications_and_sounds:vibrate", "Vibrate", null, null, "text", getSettingValue("notifications_and_sounds:vibrate", "Default"), "vibrate_settings"));
        return rows;
    }

    private List<SettingsRow> doNotDisturbRows() {
        List<SettingsRow> rows = new ArrayList<>();
        // Switching this off also triggers the snooze clearing in toggleSetting.
        rows.add(SettingsRow.setting("do_not_disturb:main_setting", "Do not disturb", "Block receiving of game requests", null, "switch", getSettingValue("do_not_disturb:main_setting", "false"), null));
        rows.add(SettingsRow.emptySpace());
        rows.add(SettingsRow.header("Do not disturb at these times"));
        rows.add(SettingsRow.setting("do_not_disturb:do_not_disturb_work_hours", "During Work/School Hours", "Block receiving of game request during \nWeekdays 8AM - 5PM", null, "switch", getSettingValue("do_not_disturb:do_not_disturb_work_hours", "false"), null));
        rows.add(SettingsRow.setting("do_not_disturb:do_not_disturb_late_night", "Late Night", "Block receiving of game request \nLate nights between 10PM - 6AM", null, "switch", getSettingValue("do_not_disturb:do_not_disturb_late_night", "false"), null));
        rows.add(SettingsRow.bodyText("Requesting a game automatically removes the do not disturb status when switched on"));
        return rows;
    }

    private List<SettingsRow> gameRequestRows() {
        List<SettingsRow> rows = new ArrayList<>();
        // Both rows use the three-option list Everybody, My Contacts, Nobody.
        rows.add(SettingsRow.setting("game_request_node:normal_game_request", "Normal Game Request", "While on the app,\naccept Game requests from", null, "text", getSettingValue("game_request_node:normal_game_request", "Everybody"), "playmate_category_extended"));
        rows.add(SettingsRow.setting("game_request_node:background_game_request", "Background Game Request", "While app is in the background,\naccept Game requests from", null, "text", getSettingValue("game_request_node:background_game_request", "Everybody"), "playmate_category_extended"));
        return rows;
    }

    private List<SettingsRow> preferredStakeRows() {
        List<SettingsRow> rows = new ArrayList<>();
        // Both calls pass true for limits and both defaults, so each game gets two switches plus
        // min/max rows. Keys come from the second argument, as "preferred_stake:stake_<key>_kash".
        addStakeRows(rows, "Kadi", "kadi", true, true, true);
        rows.add(SettingsRow.emptySpace());
        addStakeRows(rows, "AK47", "ak47", true, true, true);
        return rows;
    }

    /**
     * withStakeLimits adds the min/max stake pickers under each switch. The defaults are used only
     * when the preference has never been written.
     */
    private void addStakeRows(List<SettingsRow> rows, String title, String key, boolean withStakeLimits, boolean kashDefault, boolean coinsDefault) {
        // Switch keys are built once and reused for both the read and the row, so toggling writes
        // the same key that is read here.
        String kashKey = "preferred_stake:stake_" + key + "_kash";
        String coinsKey = "preferred_stake:stake_" + key + "_coins";
        // Booleans are stored as text, so the flag becomes "true" or "false" before it is used as
        // the default.
        String kash = getSettingValue(kashKey, kashDefault ? "true" : "false");
        String coins = getSettingValue(coinsKey, coinsDefault ? "true" : "false");
        rows.add(SettingsRow.header(title));
        // The subtitle follows the current value, so a rebuilt row after a toggle also changes its
        // wording; "false" gives "You can't receive ...".
        rows.add(SettingsRow.setting(kashKey, "Stake Kash", receiveText(title, "Kash", kash), null, "switch", kash, null));
        if (withStakeLimits) {
            // The defaults "25" and "1000" are entries of the Currency option list, so the dialog
            // pre-selects them.
            rows.add(SettingsRow.setting("preferred_stake:stake_" + key + "_min_kash", "Minimum Kash Stake", null, null, "text", getSettingValue("preferred_stake:stake_" + key + "_min_kash", "25"), "Currency"));
            rows.add(SettingsRow.setting("preferred_stake:stake_" + key + "_max_kash", "Maximum Kash Stake", null, null, "text", getSettingValue("preferred_stake:stake_" + key + "_max_kash", "1000"), "Currency"));
        }
        rows.add(SettingsRow.setting(coinsKey, "Stake Coins", receiveText(title, "Coin", coins), null, "switch", coins, null));
        if (withStakeLimits) {
            // The defaults "1000" and "10000" are entries of the CurrencyCoins option list.
            rows.add(SettingsRow.setting("preferred_stake:stake_" + key + "_min_coins", "Minimum Coins Stake", null, null, "text", getSettingValue("preferred_stake:stake_" + key + "_min_coins", "1000"), "CurrencyCoins"));
            rows.add(SettingsRow.setting("preferred_stake:stake_" + key + "_max_coins", "Maximum Coins Stake", null, null, "text", getSettingValue("preferred_stake:stake_" + key + "_max_coins", "10000"), "CurrencyCoins"));
        }
    }

    /**
     * Any value other than exactly "true", null included, produces "can't".
     */
    private String receiveText(String game, String currency, String value) {
        return "You " + ("true".equals(value) ? "can" : "can't") + " receive " + game + " " + currency + " Game requests";
    }

    /**
     * Returns the stored string, or the default when the key was never written. The default is not
     * written back.
     */
    private String getSettingValue(String key, String defaultValue) {
        return settingsPrefs.getString(key, defaultValue);
    }

    /**
     * Flips the value the row shows, which for a key never written is the row's default, so the
     * first tap on a switch shown on turns it off.
     */
    private void toggleSetting(String key, String shownValue) {
        // Anything but "true", null included, becomes "true".
        String value = "true".equals(shownValue) ? "false" : "true";
        // apply updates the in-memory preferences at once and writes to disk later, so a buildRows
        // call that follows already reads the new value.
        settingsPrefs.edit().putString(key, value).apply();
        // Only switching the main do-not-disturb setting off calls clearNotificationSnooze.
        // Switching it on, or changing the time-window switches, does not.
        if ("do_not_disturb:main_setting".equals(key) && "false".equals(value)) {
            MyApplication.getInstance().clearNotificationSnooze();
        }
        // The remote update follows the local write, with the same key and string value.
        SettingsApi.updateSetting(this, key, value);
    }

    /**
     * Handles taps on the whole row. Switch rows flip and redraw, text rows open the choice
     * dialog, and any other subtype, "node" included, does nothing.
     */
    private void handleRow(SettingsRow row) {
        if ("switch".equals(row.subType)) {
            toggleSetting(row.key, row.value);
            // The full list is rebuilt so that the switch state and the stake subtitle both come
            // from storage.
            adapter.setRows(buildRows());
        } else if ("text".equals(row.subType)) {
            showChoiceDialog(row);
        }
    }

    /**
     * Saves the tapped option at once; the dialog has no confirm button.
     */
    private void showChoiceDialog(SettingsRow row) {
        String[] options = optionsFor(row);
        if (options.length == 0) return;
        // Falls back to the first option when the stored value matches none. For example, an
        // unlisted ringtone value pre-checks "Default".
        int checked = 0;
        // Commas are stripped on both sides, so a value such as "1,000" still matches the option
        // "1000".
        String selected = normalizeChoice(row.value);
        for (int i = 0; i < options.length; i++) {
            if (normalizeChoice(options[i]).equals(selected)) {
                checked = i;
                break;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(row.title)
                .setSingleChoiceItems(options, checked, (dialog, which) -> {
                    // The option text itself is stored, so values written here are plain digits
                    // with no commas or percent sign.
                    String value = options[which];
                    settingsPrefs.edit().putString(row.key, value).apply();
                    SettingsApi.updateSetting(this, row.key, value);
                    // The list is rebuilt before dismissing, so the row shows the new value once
                    // the dialog closes.
                    adapter.setRows(buildRows());
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Picks the choices by the row's valueType, with null handled by the default case. The default
     * returns a one-element array holding the current value, so that dialog can only re-select it.
     */
    private String[] optionsFor(SettingsRow row) {
        String type = row.valueType == null ? "" : row.valueType;
        switch (type) {
            case "Currency":
                return new String[]{"25", "50", "100", "250", "500", "1000"};
            case "CurrencyCoins":
                return new String[]{"1000", "2500", "5000", "10000"};
            case "Percentage":
                return new String[]{"0", "10", "20", "30", "40", "50", "60", "70", "80", "90", "100"};
            case "ringtone_settings":
                return new String[]{"Default", "Phone Ringtone", "Game Ringtone", "Silent"};
            case "vibrate_settings":
                return new String[]{"Disabled", "Default", "Short", "Long", "Only if silent"};
            case "playmate_category_extended":
                return new String[]{"Everybody", "My Contacts", "Nobody"};
            case "playmate_category":
                return new String[]{"Everybody", "My Contacts"};
            default:
                return new String[]{row.value != null ? row.value : ""};
        }
    }

    /**
     * Null becomes "" so comparisons and parsing never receive null.
     */
    private String normalizeChoice(String value) {
        if (value == null) return "";
        return value.replace(",", "");
    }

    /**
     * Formats a text row's value for display only; storage keeps the raw string.
     */
    private String displayValue(SettingsRow row) {
        if ("Percentage".equals(row.valueType)) {
            // For example, "40" shows as "40%".
            return normalizeChoice(row.value) + "%";
        }
        if ("Currency".equals(row.valueType) || "CurrencyCoins".equals(row.valueType) || "Number".equals(row.valueType)) {
            try {
                // Parses after stripping commas and formats with US grouping, so "10000" becomes
                // "10,000". A non-number such as "abc" throws and is shown raw, and a null value
                // ends up as "".
                long number = Long.parseLong(normalizeChoice(row.value));
                return NumberFormat.getIntegerInstance(Locale.US).format(number);
            } catch (Exception ignored) {
                return row.value != null ? row.value : "";
            }
        }
        return row.value == null ? "" : row.value;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Describes one list entry and is not changed after construction. The type constants double as
     * RecyclerView view types, so they must stay distinct.
     */
    private static class SettingsRow {
        static final int HEADER = 0;
        static final int ITEM = 1;
        static final int EMPTY_SPACE = 11;
        static final int BODY_TEXT = 12;
        final int type;
        final String key;
        final String title;
        final String subtitle;
        /**
         * Icon name looked up by iconRes; null means no icon is shown.
         */
        final String icon;
        /**
         * Holds "switch", "text" or "node" for setting rows and "" for the others. It decides both
         * how a row is drawn and how a tap is handled.
         */
        final String subType;
        /**
         * Stored value read when the row was built. It goes stale once the preference changes,
         * which is why the rows are rebuilt after every write.
         */
        final String value;
        /**
         * Key for the option list in optionsFor and the format in displayValue.
         */
        final String valueType;

        private SettingsRow(int type, String key, String title, String subtitle, String icon, String subType, String value, String valueType) {
            this.type = type;
            this.key = key;
            this.title = title;
            this.subtitle = subtitle;
            this.icon = icon;
            this.subType = subType;
            this.value = value;
            this.valueType = valueType;
        }

        /**
         * Non-item rows use empty strings for key and subType, so subtype checks never match them.
         */
        static SettingsRow header(String title) {
            return new SettingsRow(HEADER, "", title, "", null, "", null, null);
        }

        static SettingsRow setting(String key, String title, String subtitle, String icon, String subType, String value, String valueType) {
            return new SettingsRow(ITEM, key, title, subtitle, icon, subType, value, valueType);
        }

        static SettingsRow bodyText(String title) {
            return new SettingsRow(BODY_TEXT, "", title, "", null, "", null, null);
        }

        static SettingsRow emptySpace() {
            return new SettingsRow(EMPTY_SPACE, "", "", "", null, "", null, null);
        }
    }

    /**
     * Declared as an inner class so its handlers can reach the activity's handleRow and the
     * current settingsPrefs.
     */
    private class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<SettingsRow> rows;

        SettingsAdapter(List<SettingsRow> rows) {
            this.rows = rows;
        }

        /**
         * Replaces the whole list and redraws every row; no per-item diffing is done.
         */
        void setRows(List<SettingsRow> rows) {
            this.rows = rows;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The row's type constant is the view type, which onCreateViewHolder checks against
            // the same constants.
            return rows.get(position).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == SettingsRow.HEADER) {
                return new HeaderViewHolder(inflater.inflate(R.layout.list_row_header, parent, false));
            }
            if (viewType == SettingsRow.EMPTY_SPACE) {
                return new EmptySpaceViewHolder(inflater.inflate(R.layout.list_row_empty_space, parent, false));
            }
            if (viewType == SettingsRow.BODY_TEXT) {
                return new BodyTextViewHolder(inflater.inflate(R.layout.list_row_bodytext, parent, false));
            }
            // Any type other than the three special ones, ITEM included, uses the settings row
            // layout.
            return new ItemViewHolder(inflater.inflate(R.layout.list_row_settings, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SettingsRow row = rows.get(position);
            if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).title.setText(row.title);
                return;
            }
            if (holder instanceof EmptySpaceViewHolder) {
                return;
            }
            if (holder instanceof BodyTextViewHolder) {
                ((BodyTextViewHolder) holder).text.setText(row.title);
                return;
            }

            ItemViewHolder item = (ItemViewHolder) holder;
            item.bind(row);
            // The listener is reassigned on every bind, so a recycled view never keeps a click
            // handler for an earlier row.
            item.itemView.setOnClickListener(v -> handleRow(row));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final TextView value;
        final SwitchMaterial switchView;
        final ImageView arrow;
        final ImageView icon;
        final RelativeLayout iconContainer;
        final LottieAnimationView lottie;
        final LinearLayout actionBlock;
        final LinearLayout divider;

        ItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.list_title);
            subtitle = itemView.findViewById(R.id.message_text);
            value = itemView.findViewById(R.id.text_setting);
            switchView = itemView.findViewById(R.id.switch_setting);
            arrow = itemView.findViewById(R.id.right_arrow);
            icon = itemView.findViewById(R.id.image_icon);
            iconContainer = itemView.findViewById(R.id.icon_container);
            lottie = itemView.findViewById(R.id.lottie_container);
            actionBlock = itemView.findViewById(R.id.action_block);
            divider = itemView.findViewById(R.id.verticle_divider);
        }

        /**
         * Draws one setting row onto a view that may be recycled from another row.
         */
        void bind(SettingsRow row) {
            title.setText(row.title == null ? "" : row.title);

            if (row.subtitle != null && !row.subtitle.isEmpty()) {
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setText(row.subtitle);
            } else {
                subtitle.setVisibility(View.GONE);
                subtitle.setText("");
            }

            // Every optional view is hidden and its listener cleared first, because a holder last
            // used for a switch row may now show a text row, and the reverse.
            value.setVisibility(View.GONE);
            value.setOnClickListener(null);
            switchView.setVisibility(View.GONE);
            switchView.setOnClickListener(null);
            arrow.setVisibility(View.GONE);
            actionBlock.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            iconContainer.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            lottie.setVisibility(View.GONE);

            if (row.icon != null) {
                iconContainer.setVisibility(View.VISIBLE);
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(iconRes(row.icon));
            }

            if ("switch".equals(row.subType)) {
                actionBlock.setVisibility(View.VISIBLE);
                switchView.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                // Only the exact value "true" shows the switch as on.
                switchView.setChecked("true".equals(row.value));
                // Tapping the switch itself flips the value the row was built with and rebuilds
                // the list, the same as tapping the row.
                switchView.setOnClickListener(v -> {
                    toggleSetting(row.key, row.value);
                    adapter.setRows(buildRows());
                });
            } else if ("text".equals(row.subType)) {
                actionBlock.setVisibility(View.VISIBLE);
                value.setVisibility(View.VISIBLE);
                value.setText(displayValue(row));
                // The dialog opens from the value text as well as from the row itself.
                value.setOnClickListener(v -> showChoiceDialog(row));
            } else if ("node".equals(row.subType)) {
                actionBlock.setVisibility(View.VISIBLE);
                // Node rows only show the arrow. No handler is attached here or in handleRow.
                arrow.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Any icon name other than "tournament_reminders" falls back to the default settings
         * drawable.
         */
        private int iconRes(String icon) {
            if ("tournament_reminders".equals(icon)) return R.drawable.tournament_reminders;
            return R.drawable.ic_settings_default;
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.header_title);
        }
    }

    private static class EmptySpaceViewHolder extends RecyclerView.ViewHolder {
        EmptySpaceViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class BodyTextViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        BodyTextViewHolder(View itemView) {
            super(itemView);
            // Uses the message_text id, which the settings row layout uses for subtitles.
            text = itemView.findViewById(R.id.message_text);
        }
    }
}
