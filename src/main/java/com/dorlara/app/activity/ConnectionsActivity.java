/*
 * Shows a two-tab pager of a gamer list and a play history, and provides a public entry point,
 * showGameRequestDialog, that opens a game-options dialog for a set of players. In that dialog the
 * user picks a game, a stake type and a stake amount. The stake is checked against the app-wide
 * cached wallet, and a top-up panel appears when the balance falls short; tapping a top-up option
 * starts a purchase request and a payment-prompt dialog. Pressing play posts a game request and
 * opens the pending-invite screen. The dialog* fields hold the current selection, which UI
 * callbacks change and background threads read. Every change ends in applyDialogStakeState, and
 * each HTTP call runs on its own thread before returning to the UI thread via runOnUiThread.
 */
package com.dorlara.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.adapter.ConnectionsPagerAdapter;
import com.dorlara.app.adapter.PlaymateAdapter;
import com.dorlara.app.classes.ui.AdvancedButton;
import com.dorlara.app.kadiak47.KadiAk47OptionsState;
import com.dorlara.app.listitem.PlaymateListItem;
import com.dorlara.app.model.Playmate;
import com.dorlara.app.util.SystemBarInsets;
import com.dorlara.app.utils.SoundManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionsActivity extends AppCompatActivity {

    /**
     * Every network call in this class builds its URL by appending a path to this root.
     */
    private static final String BASE_URL = "https://game-backend.example";

    private FloatingActionButton mainFab, miniFab;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Rebuilt on each showGameRequestDialog call; the dialog view fields below point into the
     * newest instance and are replaced along with it.
     */
    private Dialog gameOptionsDialog;
    /**
     * Created lazily on first use and then reused, so later prompts only replace its message text.
     */
    private Dialog mpesaDialog;
    private TextView dialogTitle;
    private TextView dialogCurrencyAmount;
    private TextView dialogCurrencyName;
    private TextView dialogCurrencyBalance;
    private Button dialogCashButton;
    private Button dialogCoinsButton;
    private ChipGroup dialogChipGroup;
    private Button dialogPlayButton;
    private View dialogDepositPanel;
    private AdvancedButton dialogTopUpButton;
    private AdvancedButton dialogSwapButton;
    private TextView dialogDepositTitle;
    private TextView dialogDepositSubtitle;
    private TextView dialogDepositFooter;
    private TextView dialogDepositOption1;
    private TextView dialogDepositOption2;
    private TextView dialogDepositOption3;
    private View dialogDepositOption1Button;
    private View dialogDepositOption2Button;
    private View dialogDepositOption3Button;

    /**
     * Current selection for the game dialog. Chip, toggle and game-switch handlers change it, and
     * the request threads read it when they build their JSON bodies.
     */
    private ArrayList<Playmate> dialogPlayers = new ArrayList<>();
    private String dialogGameRef = "kadi";
    private String dialogGameTitle = "Kadi";
    private String dialogStakeType = "Coins";
    /**
     * Held as text because chips are matched by comparing their label with it; parseAmount turns
     * it into a number for balance checks.
     */
    private String dialogStake = "1000";
    /**
     * Lowercase "kash" or "coins", the form the purchase request expects, unlike the capitalised
     * dialogStakeType.
     */
    private String dialogDepositPurchaseType = "kash";
    /**
     * The pay/credit pairs are filled by showDialogDepositPanel and read by the option listeners
     * only at click time. Listeners bound once therefore always use the amounts of the most
     * recently shown panel.
     */
    private int dialogDepositPay1;
    private int dialogDepositPay2;
    private int dialogDepositPay3;
    private int dialogDepositCredit1;
    private int dialogDepositCredit2;
    private int dialogDepositCredit3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connections);
        SystemBarInsets.configureLightScreen(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        tabLayout = findViewById(R.id.tablayout);
        viewPager = findViewById(R.id.viewpager);

        mainFab = findViewById(R.id.mainFab);
        miniFab = findViewById(R.id.miniFab);
        // Pads the pager's bottom so its content stays clear of the system navigation bar.
        SystemBarInsets.applyBottomPadding(viewPager);

        // Both buttons start hidden, and no code here makes them visible again.
        mainFab.setVisibility(View.GONE);
        miniFab.setVisibility(View.GONE);

        ConnectionsPagerAdapter adapter = new ConnectionsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // Assumes the adapter supplies at least two pages. The labels are set after
        // setupWithViewPager because that call rebuilds the tabs from the adapter and would
        // replace earlier text.
        tabLayout.getTabAt(0).setText("Gamers List");
        tabLayout.getTabAt(1).setText("Play History");
    }

    /**
     * Requires a non-empty player list, and a stakeAmount of zero or less means "use the type's
     * default". Example: a null stakeType with stakeAmount 0 gives stake type "Coins" and stake
     * "1000". Views are bound before any state is applied, because the render helpers only touch
     * views that are not null.
     */
    public void showGameRequestDialog(ArrayList<Playmate> players, String game, String stakeType, int stakeAmount) {
        if (players == null || players.isEmpty()) return;

        // A new list is built, but it holds the caller's Playmate objects, so the selection and
        // display flags are reset on those same objects.
        dialogPlayers = new ArrayList<>();
        for (Playmate playmate : players) {
            if (playmate == null) continue;
            playmate.setSelected(false);
            playmate.setShowLastInteraction(true);
            playmate.setShowSelectionAnimation(false);
            dialogPlayers.add(playmate);
        }
        // Reached when every entry was null, so the dialog is never opened with no players.
        if (dialogPlayers.isEmpty()) {
            Toast.makeText(this, "No active player selected", Toast.LENGTH_SHORT).show();
            return;
        }

        dialogGameRef = normalizeGameRef(game);
        dialogGameTitle = gameTitleForRef(dialogGameRef);
        dialogStakeType = stakeType == null || stakeType.trim().isEmpty() ? "Coins" : stakeType;
        // Example: stakeType "Kash" with stakeAmount -5 gives "250".
        dialogStake = String.valueOf(stakeAmount > 0 ? stakeAmount : defaultStakeFor(dialogStakeType));

        gameOptionsDialog = new Dialog(this);
        gameOptionsDialog.setContentView(R.layout.dialog_game_options);
        gameOptionsDialog.setCancelable(true);

        dialogTitle = gameOptionsDialog.findViewById(R.id.game_title);
        dialogCurrencyAmount = gameOptionsDialog.findViewById(R.id.currency_amount);
        dialogCurrencyName = gameOptionsDialog.findViewById(R.id.currency_name);
        dialogCurrencyBalance = gameOptionsDialog.findViewById(R.id.currency_balance);
        dialogCashButton = gameOptionsDialog.findViewById(R.id.btnCash);
        dialogCoinsButton = gameOptionsDialog.findViewById(R.id.btnCoins);
        dialogChipGroup = gameOptionsDialog.findViewById(R.id.chip_group);
        dialogPlayButton = gameOptionsDialog.findViewById(R.id.play_button);
        // Must run after gameOptionsDialog is assigned, since it looks up the top-up views inside
        // that dialog.
        bindDialogMoneyViews();

        RecyclerView rvWidget = gameOptionsDialog.findViewById(R.id.rvWidget);
        rvWidget.setLayoutManager(new LinearLayoutManager(this));
        // Players are shown read-only here, so selection changes are ignored
        PlaymateAdapter adapter = new PlaymateAdapter(this, (playmate, selected) -> {});
        ArrayList<PlaymateListItem> items = new ArrayList<>();
        for (Playmate playmate : dialogPlayers) {
            items.add(new PlaymateListItem(playmate));
        }
        rvWidget.setAdapter(adapter);
        adapter.submitList(items);

        // Switching type resets the stake to that type's default. The rebuilt chips may then
        // replace it with the first value offered.
        if (dialogCashButton != null) {
            dialogCashButton.setOnClickListener(v -> {
                dialogStakeType = "Kash";
                dialogStake = String.valueOf(defaultStakeFor(dialogStakeType));
                setupDialogStakeChips();
                applyDialogStakeState();
            });
        }
        if (dialogCoinsButton != null) {
            dialogCoinsButton.setOnClickListener(v -> {
                dialogStakeType = "Coins";
                dialogStake = String.valueOf(defaultStakeFor(dialogStakeType));
                setupDialogStakeChips();
                applyDialogStakeState();
            });
        }

        Button switchGame = gameOptionsDialog.findViewById(R.id.switch_game);
        if (switchGame != null) {
            switchGame.setOnClickListener(v -> showSwitchGameDialog());
        }
        if (dialogPlayButton != null) {
            dialogPlayButton.setOnClickListener(v -> sendDialogGameRequest());
        }

        // Chips come first because they may correct dialogStake, and applyDialogStakeState then
        // renders the corrected value.
        setupDialogStakeChips();
        applyDialogStakeState();
        gameOptionsDialog.show();

        // Widens the window to the full screen width while its height follows the content.
        if (gameOptionsDialog.getWindow() != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(gameOptionsDialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            gameOptionsDialog.getWindow().setAttributes(params);
        }
        // Nothing before this screen caches the wallet, so the balance is fetched for the dialog.
        fetchDialogMiniWallet();
    }

    /**
     * Rebuilds the stake chips from the list for the current game and type. Any type other than
     * "Coins" uses the kash list.
     */
    private void setupDialogStakeChips() {
        if (dialogChipGroup == null) return;
        dialogChipGroup.removeAllViews();
        List<Integer> values = "Coins".equals(dialogStakeType)
                ? KadiAk47OptionsState.coinStakes(dialogGameRef)
                : KadiAk47OptionsState.kashStakes(dialogGameRef);
        // With no stakes offered the group stays empty and dialogStake keeps its previous value.
        if (values.isEmpty()) return;

        // Fall back to the first stake when the current one isn't offered
        boolean hasSelection = false;
        for (Integer value : values) {
            if (String.valueOf(value).equals(dialogStake)) {
                hasSelection = true;
                break;
            }
        }
        // For example, if the offered values were 50 and 100, a stake of "1000" would become "50".
        if (!hasSelection) {
            dialogStake = String.valueOf(values.get(0));
        }

        for (Integer value : values) {
            Chip chip = (Chip) getLayoutInflater().inflate(R.layout.row_stake_chip, dialogChipGroup, false);
            // A fresh ID lets ChipGroup.check find this chip; IDs are regenerated whenever the
            // chips are rebuilt.
            chip.setId(View.generateViewId());
            chip.setText(String.valueOf(value));
            chip.setChecked(String.valueOf(value).equals(dialogStake));
            chip.setOnClickListener(v -> {
                // Chip labels are plain String.valueOf text with no grouping commas, so the label
                // can be used directly as the stake.
                dialogStake = ((Chip) v).getText().toString();
                dialogChipGroup.check(v.getId());
                applyDialogStakeState();
            });
            dialogChipGroup.addView(chip);
        }
    }

    /**
     * Single refresh point for the dialog, called after any stake, type or game change and after a
     * wallet fetch. It ends by deciding whether the top-up panel shows.
     */
    private void applyDialogStakeState() {
        if (dialogTitle != null) {
            dialogTitle.setText(dialogGameTitle + " Game Options");
        }
        if (dialogCurrencyAmount != null) {
            dialogCurrencyAmount.setText(formatAmount(parseAmount(dialogStake)));
            // Example: 800 coins plus 300 bonus coins gives 1100, which covers a stake of 1000, so
            // the amount uses the positive colour; a stake of 1500 would use the other colour.
            dialogCurrencyAmount.setTextColor(attrColor(currentBalance() >= parseAmount(dialogStake)
                    ? R.attr.positiveButtonBackgroundColor
                    : R.attr.mehButtonBackgroundSolidColor));
        }
        if (dialogCurrencyName != null) {
            dialogCurrencyName.setText(dialogStakeType + ".");
        }
        if (dialogCurrencyBalance != null) {
            dialogCurrencyBalance.setText("Current Balance: " + formatAmount(currentBalance()) + " " + dialogStakeType);
        }
        tintDialogButtons();
        applyDialogDepositState();
    }

    /**
     * Binds the top-up views and attaches the option listeners once. Because each listener reads
     * the pay and credit fields when clicked, later panel changes need no rebinding.
     */
    private void bindDialogMoneyViews() {
        dialogDepositPanel = gameOptionsDialog.findViewById(R.id.deposit_panel);
        dialogTopUpButton = gameOptionsDialog.findViewById(R.id.top_up);
        dialogSwapButton = gameOptionsDialog.findViewById(R.id.swap_coins);
        dialogDepositTitle = gameOptionsDialog.findViewById(R.id.deposit_title);
        dialogDepositSubtitle = gameOptionsDialog.findViewById(R.id.deposit_sub_title);
        dialogDepositFooter = gameOptionsDialog.findViewById(R.id.deposit_footer);
        dialogDepositOption1 = gameOptionsDialog.findViewById(R.id.deposit_option_1_title);
        dialogDepositOption2 = gameOptionsDialog.findViewById(R.id.deposit_option_2_title);
        dialogDepositOption3 = gameOptionsDialog.findViewById(R.id.deposit_option_3_title);
        dialogDepositOption1Button = gameOptionsDialog.findViewById(R.id.deposit_option_1_button);
        dialogDepositOption2Button = gameOptionsDialog.findViewById(R.id.deposit_option_2_button);
        dialogDepositOption3Button = gameOptionsDialog.findViewById(R.id.deposit_option_3_button);

        if (dialogDepositOption1Button != null) {
            dialogDepositOption1Button.setOnClickListener(v ->
                    purchaseFromDialog(dialogDepositPurchaseType, dialogDepositPay1, dialogDepositCredit1));
        }
        if (dialogDepositOption2Button != null) {
            dialogDepositOption2Button.setOnClickListener(v ->
                    purchaseFromDialog(dialogDepositPurchaseType, dialogDepositPay2, dialogDepositCredit2));
        }
        if (dialogDepositOption3Button != null) {
            dialogDepositOption3Button.setOnClickListener(v ->
                    purchaseFromDialog(dialogDepositPurchaseType, dialogDepositPay3, dialogDepositCredit3));
        }
        // Everything starts hidden until applyDialogDepositState decides whether the balance falls
        // short.
        hideDialogMoneyActions();
    }

    private void hideDialogMoneyActions() {
        if (dialogDepositPanel != null) dialogDepositPanel.setVisibility(View.GONE);
        if (dialogTopUpButton != null) dialogTopUpButton.setVisibility(View.GONE);
        if (dialogSwapButton != null) dialogSwapButton.setVisibility(View.GONE);
    }

    /**
     * A balance equal to the stake counts as enough. With a stake of 1000, a balance of 1000 shows
     * nothing, while 999 shows the panel.
     */
    private void applyDialogDepositState() {
        hideDialogMoneyActions();
        int stake = parseAmount(dialogStake);
        int balance = currentBalance();
        if (stake <= balance) return;

        if ("Coins".equals(dialogStakeType)) {
            // The pay amounts are fixed per type and are offered only when the stake exceeds the
            // balance.
            showDialogDepositPanel("Coins", 10, 27, 45);
        } else {
            showDialogDepositPanel("Kash", 25, 45, 190);
        }
    }

    /**
     * type is the display form "Coins" or "Kash"; it is lowercased for the request and passed as
     * is to promoCreditAmount.
     */
    private void showDialogDepositPanel(String type, int pay1, int pay2, int pay3) {
        dialogDepositPurchaseType = "Coins".equals(type) ? "coins" : "kash";
        dialogDepositPay1 = pay1;
        dialogDepositPay2 = pay2;
        dialogDepositPay3 = pay3;
        // Example: a coins panel with pays of 10, 27 and 45 gets credits of 10, 30 and 50.
        dialogDepositCredit1 = promoCreditAmount(type, pay1);
        dialogDepositCredit2 = promoCreditAmount(type, pay2);
        dialogDepositCredit3 = promoCreditAmount(type, pay3);

        if (dialogDepositTitle != null) dialogDepositTitle.setText("You are Running Low on " + type);
        if (dialogDepositSubtitle != null) dialogDepositSubtitle.setText("Send money into your Kad1A Account");
        if (dialogDepositFooter != null) {
            dialogDepositFooter.setText("Coins".equals(type) ? "Coins will be credited instantly after payment" : "Kash will be credited instantly after payment");
        }
        if (dialogDepositOption1 != null) dialogDepositOption1.setText(formatAmount(pay1));
        if (dialogDepositOption2 != null) dialogDepositOption2.setText(formatAmount(pay2));
        if (dialogDepositOption3 != null) dialogDepositOption3.setText(formatAmount(pay3));
        if (dialogDepositPanel != null) dialogDepositPanel.setVisibility(View.VISIBLE);
    }

    /**
     * The chosen type's button gets the positive colours and the other gets chip colours. Any type
     * other than "Coins" highlights the cash button.
     */
    private void tintDialogButtons() {
        if (dialogCashButton == null || dialogCoinsButton == null) return;
        if ("Coins".equals(dialogStakeType)) {
            tintButton(dialogCashButton, attrColor(R.attr.chip_background), attrColor(R.attr.colorHighEmphasis));
            tintButton(dialogCoinsButton, attrColor(R.attr.positiveButtonBackgroundColor), attrColor(R.attr.positiveButtonTextColor));
        } else {
            tintButton(dialogCashButton, attrColor(R.attr.positiveButtonBackgroundColor), attrColor(R.attr.positiveButtonTextColor));
            tintButton(dialogCoinsButton, attrColor(R.attr.chip_background), attrColor(R.attr.colorHighEmphasis));
        }
    }

    private void showSwitchGameDialog() {
        String[] options = new String[]{"Kadi", "AK47"};
        // Pre-selects the row for the current game, so an "ak47" ref checks index 1.
        int checked = "ak47".equalsIgnoreCase(dialogGameRef) ? 1 : 0;
        new AlertDialog.Builder(this)
                .setTitle("Select Game")
                .setSingleChoiceItems(options, checked, (dialog, which) -> {
                    // Changing game keeps the current stake only if the new game's chip list
                    // offers it; otherwise the chips fall back to the first value.
                    dialogGameRef = which == 1 ? "ak47" : "kadi";
                    dialogGameTitle = options[which];
                    setupDialogStakeChips();
                    applyDialogStakeState();
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Requires a sign-in token and a stake the balance covers. When the balance falls short, the
     * top-up panel is re-shown instead of sending anything.
     */
    private void sendDialogGameRequest() {
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            Toast.makeText(this, "Please sign in again", Toast.LENGTH_SHORT).show();
            return;
        }

        if (parseAmount(dialogStake) > currentBalance()) {
            applyDialogDepositState();
            Toast.makeText(this, "Top up to send this game request", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled until the response or an error re-enables it, which blocks
        // repeat sends.
        dialogPlayButton.setText("loading");
        dialogPlayButton.setEnabled(false);
        MyApplication.getInstance().clearDoNotDisturbForOutgoingRequest();

        // The request runs off the main thread, since Android does not allow network calls on it.
        // The body reads the dialog fields as they are when the thread runs.
        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/v1/game-request");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("gameType", dialogGameRef);
                // The stake is sent as the same text held in dialogStake, not as a number.
                body.put("stakeAmount", dialogStake);
                body.put("stakeType", dialogStakeType);
                body.put("players", selectedDialogPlayersPayload());

                OutputStream os = connection.getOutputStream();
                os.write(body.toString().getBytes());
                os.flush();
                os.close();

                int code = connection.getResponseCode();
                String responseString = readResponse(connection, code);
                connection.disconnect();
                // A body that is not JSON throws here, and the catch below restores the button.
                JSONObject json = new JSONObject(responseString);

                runOnUiThread(() -> {
                    dialogPlayButton.setText("Next");
                    dialogPlayButton.setEnabled(true);
                    // Success needs both a 2xx code and a true "success" flag. The invite is read
                    // from "data" when that object exists and from the top level only when it does
                    // not.
                    if (code >= 200 && code < 300 && json.optBoolean("success", false)) {
                        JSONObject data = json.optJSONObject("data");
                        JSONObject invite = data == null ? json.optJSONObject("invite") : data.optJSONObject("invite");
                        if (invite == null) {
                            Toast.makeText(this, "Game request missing invite", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The options dialog is dismissed before the pending screen opens, so
                        // going back does not return to a stale dialog.
                        if (gameOptionsDialog != null) gameOptionsDialog.dismiss();
                        openInvitePending(invite);
                    } else {
                        Toast.makeText(this, json.optString("message", "Error occurred"), Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                // Any failure, whether network, stream or JSON, restores the button and shows a
                // generic message.
                runOnUiThread(() -> {
                    dialogPlayButton.setText("Next");
                    dialogPlayButton.setEnabled(true);
                    Toast.makeText(this, "Error occurred", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Includes every player in dialogPlayers and sends each uuid under both "userId" and "uuid".
     * If a put fails, the partly filled object is still added.
     */
    private JSONArray selectedDialogPlayersPayload() {
        JSONArray players = new JSONArray();
        for (Playmate playmate : dialogPlayers) {
            JSONObject item = new JSONObject();
            try {
                item.put("userId", playmate.getUuid());
                item.put("uuid", playmate.getUuid());
                item.put("name", playmate.getName());
                item.put("phone", playmate.getPhone());
                item.put("profileImage", playmate.getProfileImage());
            } catch (Exception ignored) {
            }
            players.put(item);
        }
        return players;
    }

    /**
     * Fills in missing fields, stores the invite in the app-wide holder and passes the same game
     * and stake values as extras, so the next screen can read either source.
     */
    private void openInvitePending(JSONObject invite) {
        // Fill in fields the server response may have left out
        try {
            // game_type gets the display title such as "AK47", while game_ref gets the lowercase
            // ref such as "ak47".
            if (!invite.has("game_type")) invite.put("game_type", dialogGameTitle);
            if (!invite.has("game_ref")) invite.put("game_ref", dialogGameRef);
            if (!invite.has("stake_amount")) invite.put("stake_amount", dialogStake);
            if (!invite.has("stake_type")) invite.put("stake_type", dialogStakeType);
            if (!invite.has("status")) invite.put("status", "pending");
        } catch (Exception ignored) {
        }

        MyApplication.getInstance().setCurrentGameInvite(invite);
        Intent invitePending = new Intent(this, InvitePendingActivity.class);
        invitePending.putExtra("GAME", dialogGameTitle);
        invitePending.putExtra("GAME_REF", dialogGameRef);
        invitePending.putExtra("STAKE_AMOUNT", dialogStake);
        invitePending.putExtra("STAKE_TYPE", dialogStakeType);
        startActivity(invitePending);
    }

    private String normalizeGameRef(String game) {
        // Any name containing "ak47" after trimming and lowercasing maps to "ak47", so "AK47 Pro"
        // gives "ak47". Null, blank or any other name gives "kadi".
        if (game != null && !game.trim().isEmpty() && game.trim().toLowerCase(Locale.US).contains("ak47")) return "ak47";
        return "kadi";
    }

    private String gameTitleForRef(String game) {
        return "ak47".equalsIgnoreCase(game) ? "AK47" : "Kadi";
    }

    private int defaultStakeFor(String stakeType) {
        // Anything other than exactly "Coins" gets the kash default of 250.
        return "Coins".equals(stakeType) ? 1000 : 250;
    }

    // Some top-up amounts credit a bonus on top of what is paid
    private int promoCreditAmount(String purchaseType, int payAmount) {
        // Expects the display form "Coins" or "Kash". Coins: paying 27 credits 30, 45 credits 50.
        // Kash: 45 credits 50, 190 credits 200. Any other amount, such as 10, credits exactly what
        // is paid.
        if ("Coins".equals(purchaseType)) {
            if (payAmount == 27) return 30;
            if (payAmount == 45) return 50;
        } else {
            if (payAmount == 45) return 50;
            if (payAmount == 190) return 200;
        }
        return payAmount;
    }

    private void purchaseFromDialog(String purchaseType, int payAmount, int creditAmount) {
        // The pay fields are 0 until a panel has been shown, so a click before then does nothing.
        if (payAmount <= 0) return;
        String actionType = "coins".equals(purchaseType) ? "purchase_coins" : "purchase_kash";
        // The prompt shows before the request starts so the user gets immediate feedback. Spaces
        // in the phone become non-breaking so the HTML keeps the number on one line.
        showMpesaPromptDialog("Initiating a M-pesa prompt of <strong>" + payAmount
                + "</strong> KES<br />sent to phone: <strong>" + currentUserPhone().replace(" ", "&nbsp;") + "</strong>");
        // Math.max keeps the credit from ever being below the amount paid.
        sendDialogPurchaseRequest(purchaseType, actionType, payAmount, Math.max(payAmount, creditAmount));
    }

    /**
     * Posts a purchase and drives the prompt dialog. Failure cancels it, an immediate completion
     * cancels it and refreshes the wallet, and otherwise its text changes to ask the user to wait
     * for the PIN entry.
     */
    private void sendDialogPurchaseRequest(String type, String actionType, int amount, int creditAmount) {
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            Toast.makeText(this, "Please sign in again", Toast.LENGTH_SHORT).show();
            return;
        }

        new Thread(() -> {
            try {
                // Coin and kash purchases post to the same path and are told apart by the "type"
                // and "action_type" fields.
                URL url = new URL(BASE_URL + "/v1/purchase/coins");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("type", type);
                body.put("amount", amount);
                body.put("action_type", actionType);
                // credit_amount is sent only when there is a bonus. Example: paying 190 kash sends
                // credit_amount 200, while paying 25 sends none.
                if (creditAmount > amount) {
                    body.put("credit_amount", creditAmount);
                }

                OutputStream os = connection.getOutputStream();
                os.write(body.toString().getBytes());
                os.flush();
                os.close();

                int code = connection.getResponseCode();
                String responseString = readResponse(connection, code);
                connection.disconnect();
                JSONObject json = new JSONObject(responseString);
                boolean success = code >= 200 && code < 300 && json.optBoolean("success", false);
                runOnUiThread(() -> {
                    if (!success) {
                        if (mpesaDialog != null) mpesaDialog.cancel();
                        Toast.makeText(this, json.optString("message", "Error occurred"), Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObject data = json.optJSONObject("data");
                        // Only in this developer_mode branch does the wallet refresh right away.
                        // In the other branch the balance stays as cached until a later fetch.
                        boolean developerMode = data != null && data.optBoolean("developer_mode", false);
                        if (developerMode) {
                            if (mpesaDialog != null) mpesaDialog.cancel();
                            SoundManager.playChingChing(this);
                            fetchDialogMiniWallet();
                            Toast.makeText(this, "Payment completed", Toast.LENGTH_SHORT).show();
                        } else {
                            showMpesaPromptDialog("M-pesa prompt of <strong>" + amount + "</strong> KES sent.<br />Please wait to enter m-pesa pin");
                        }
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (mpesaDialog != null) mpesaDialog.cancel();
                    Toast.makeText(this, "Error occurred", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Silently does nothing without a token, and any failure keeps the cached balance. The cache
     * is updated on the UI thread before the re-render, so currentBalance reads the new values.
     */
    private void fetchDialogMiniWallet() {
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty()) return;

        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/v2/wallet-mini");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token);

                int code = connection.getResponseCode();
                String responseString = readResponse(connection, code);
                connection.disconnect();

                JSONObject json = new JSONObject(responseString);
                JSONObject wallet = json.optJSONObject("data");
                if (code >= 200 && code < 300 && json.optBoolean("success", false) && wallet != null) {
                    runOnUiThread(() -> {
                        MyApplication.getInstance().setCachedWallet(wallet);
                        applyDialogStakeState();
                    });
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Reuses one dialog and re-attaches the cancel listener on each call; only the message changes
     * between calls.
     */
    private void showMpesaPromptDialog(String message) {
        if (mpesaDialog == null) {
            mpesaDialog = new Dialog(this);
            mpesaDialog.setContentView(R.layout.dialog_mpesa_prompt_sent);
            mpesaDialog.setCancelable(true);
        }
        TextView messageText = mpesaDialog.findViewById(R.id.message);
        Button cancel = mpesaDialog.findViewById(R.id.cancel);
        Button depositManually = mpesaDialog.findViewById(R.id.deposit_manually);
        if (messageText != null) {
            messageText.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        }
        if (cancel != null) cancel.setOnClickListener(v -> mpesaDialog.cancel());
        if (depositManually != null) depositManually.setVisibility(View.GONE);
        // Shows the dialog only if it is not already showing and the activity is still alive,
        // which avoids showing a window for a finishing activity.
        if (!mpesaDialog.isShowing() && !isFinishing() && !isDestroyed()) {
            mpesaDialog.show();
        }
        if (mpesaDialog.getWindow() != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(mpesaDialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mpesaDialog.getWindow().setAttributes(params);
        }
    }

    /**
     * Reads the phone from a nested "user" object when one exists, otherwise from the top level. A
     * missing or empty phone, or unparsable JSON, yields the literal "phone".
     */
    private String currentUserPhone() {
        try {
            JSONObject root = new JSONObject(MyApplication.getInstance().getUserJson());
            JSONObject user = root.optJSONObject("user");
            String phone = user != null ? user.optString("phone", "") : root.optString("phone", "");
            return phone.isEmpty() ? "phone" : phone;
        } catch (Exception ignored) {
            return "phone";
        }
    }

    /**
     * Returns 0 with no cached wallet, so any positive stake then counts as unaffordable. Coins
     * add regular and bonus coins, while any other type reads "balance" alone.
     */
    private int currentBalance() {
        JSONObject wallet = MyApplication.getInstance().getCachedWallet();
        if (wallet == null) return 0;
        return "Coins".equals(dialogStakeType)
                ? wallet.optInt("coins", 0) + wallet.optInt("bonus_coins", 0)
                : wallet.optInt("balance", 0);
    }

    private String formatAmount(int amount) {
        // Uses US grouping regardless of the device locale, so 12500 becomes "12,500".
        return NumberFormat.getNumberInstance(Locale.US).format(amount);
    }

    /**
     * Strips grouping commas first, so "1,000" gives 1000. Null or non-numeric text gives 0.
     */
    private int parseAmount(String value) {
        try {
            return Integer.parseInt(value.replace(",", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    private void tintButton(Button button, int background, int text) {
        button.setBackgroundTintList(ColorStateList.valueOf(background));
        button.setTextColor(text);
    }

    /**
     * Returns the resolved value's raw data, which is a colour only when the attribute resolves
     * directly to a colour value.
     */
    private int attrColor(int attr) {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    /**
     * Reads the success stream for 2xx codes and the error stream otherwise, joining lines without
     * newlines.
     */
    private String readResponse(HttpURLConnection connection, int code) throws Exception {
        InputStream stream = code >= 200 && code < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
        // No stream yields an empty JSON object, so callers see no "success" flag and fall back to
        // their default messages.
        if (stream == null) return "{}";

        StringBuilder sb = new StringBuilder();
        // Closed and disconnected also when the read fails, which skips the caller's disconnect.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        } finally {
            connection.disconnect();
        }
        return sb.toString();
    }
}
