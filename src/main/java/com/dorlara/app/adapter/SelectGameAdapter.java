/*
 * Binds a list of SelectGame entries to game-selection cards in a RecyclerView. Each row shows
 * either a tournament card or a plain game-art card. For tournament rows, onBindViewHolder parses
 * the row's tournament JSON to pick the call-to-action text, background drawable and text colours,
 * then fills the bottom text and starts the countdown. If any of those steps throws, it falls back
 * to fixed colours and a locally built schedule text. Plain rows load a bundled asset image chosen
 * from the game reference, and every row wires its clicks to the listener given at construction.
 */
package com.dorlara.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.iwgang.countdownview.CountdownView;
import cn.iwgang.countdownview.DynamicConfig;

import com.bumptech.glide.Glide;
import com.dorlara.app.R;
import com.dorlara.app.activity.tournament.Tournament;
import com.dorlara.app.model.SelectGame;

import java.util.Calendar;
import java.util.List;

/**
 * Adapter that holds the caller's row list by reference rather than copying it, so a caller that
 * changes that list must notify the adapter itself.
 */
public class SelectGameAdapter extends RecyclerView.Adapter<SelectGameAdapter.GameViewHolder> {

    /**
     * Callback for the two actions a card offers; each call receives the SelectGame bound to that
     * row at its most recent bind.
     */
    public interface OnGameClickListener {
        void onPlayClicked(SelectGame game);
        void onHowToPlayClicked(SelectGame game);
    }

    /**
     * Used for inflating rows, for Glide loads and for resource colour lookups.
     */
    private final Context context;
    private final List<SelectGame> games;
    private final OnGameClickListener listener;

    public SelectGameAdapter(Context context, List<SelectGame> games, OnGameClickListener listener) {
        this.context = context;
        this.games = games;
        this.listener = listener;
    }

    @NonNull
    @Override
    public GameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false so the RecyclerView attaches the row itself while the
        // parent's layout params still apply.
        View view = LayoutInflater.from(context).inflate(R.layout.card_game_selection, parent, false);
        return new GameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GameViewHolder holder, int position) {
        SelectGame game = games.get(position);

        // Title and button row are hidden for every row type; because holders are recycled, each
        // branch below also sets every view's visibility explicitly, so a row last bound as the
        // other type shows no leftovers.
        holder.gameTitle.setVisibility(View.GONE);
        holder.buttonsView.setVisibility(View.GONE);

        // Handle Tournament vs Normal Game display (game type 1 is a tournament)
        if (game.getGameType() == SelectGame.TOURNAMENT) {
            holder.tournamentPanel.setVisibility(View.VISIBLE);
            holder.gameArt.setVisibility(View.GONE);
            holder.gameIcon.setVisibility(View.GONE);
            holder.gameArtTournament.setVisibility(View.VISIBLE);
            holder.tournamentIcon.setVisibility(View.VISIBLE);
            holder.countDownPanel.setVisibility(View.VISIBLE);
            holder.bottomText.setVisibility(View.VISIBLE);

            // Load tournament icon (default local tournament_icon1)
            Glide.with(context)
                    .load(R.drawable.tournament_icon1)
                    .into(holder.tournamentIcon);

            // Set animated gradient background
            holder.gameArtTournament.setBackgroundResource(R.drawable.gradient_jackpot_animation);
            // The cast holds only while gradient_jackpot_animation is an animation-list drawable;
            // fade-in is off and each frame fades out over 750 ms.
            AnimationDrawable animation = (AnimationDrawable) holder.gameArtTournament.getBackground();
            animation.setEnterFadeDuration(0);
            animation.setExitFadeDuration(750);
            animation.start();

            holder.ctaPanel.setTextColor(context.getResources().getColor(android.R.color.white));
            // The cta_panel background must be a GradientDrawable for this cast; mutate() gives the
            // row its own copy, whose colour is reset to black on every tournament bind before the
            // purchase state is applied.
            GradientDrawable ctaBackground = (GradientDrawable) holder.ctaPanel.getBackground().mutate();
            ctaBackground.setColor(context.getResources().getColor(android.R.color.black));

            // Parse tournament data and update UI
            try {
                // Any exception from here up to the countdown start, including malformed or
                // missing JSON, goes to the catch block below.
                Tournament tournament = Tournament.fromJson(game.getTournamentJson());

                // Update CTA based on ticket purchase
                if (tournament.hasPurchasedTicket()) {
                    // The purchased state swaps in a static background, replacing the animation
                    // started above, and tints the CTA text, countdown titles, bottom text and
                    // countdown digits yellow.
                    holder.ctaPanel.setText("GO TO TOURNAMENT LOBBY");
                    ctaBackground.setColor(0x44000000);
                    holder.gameArtTournament.setBackgroundResource(R.drawable.gradient_jackpot_purchased);
                    holder.ctaPanel.setTextColor(context.getResources().getColor(R.color.yellow_200));
                    holder.hourTitle.setTextColor(context.getResources().getColor(R.color.yellow_200));
                    holder.minutesTitle.setTextColor(context.getResources().getColor(R.color.yellow_200));
                    holder.secondsTitle.setTextColor(context.getResources().getColor(R.color.yellow_200));
                    holder.bottomText.setTextColor(context.getResources().getColor(R.color.yellow_200));
                    // CountdownView time labels
                    applyCountdownTextColor(holder.countDownTimer, context.getResources().getColor(R.color.yellow_200));
                } else {
                    // The unpurchased state sets and restarts the animated background and turns
                    // every label back to brown, undoing any yellow left behind by a recycled
                    // purchased row.
                    holder.ctaPanel.setText("CLICK HERE TO BUY TICKET");
                    holder.gameArtTournament.setBackgroundResource(R.drawable.gradient_jackpot_animation);
                    AnimationDrawable animation2 = (AnimationDrawable) holder.gameArtTournament.getBackground();
                    animation2.setEnterFadeDuration(0);
                    animation2.setExitFadeDuration(750);
                    animation2.start();
                    holder.ctaPanel.setTextColor(context.getResources().getColor(android.R.color.white));
                    holder.hourTitle.setTextColor(context.getResources().getColor(R.color.brown_900));
                    holder.minutesTitle.setTextColor(context.getResources().getColor(R.color.brown_900));
                    holder.secondsTitle.setTextColor(context.getResources().getColor(R.color.brown_900));
                    holder.bottomText.setTextColor(context.getResources().getColor(R.color.brown_900));
                    // CountdownView time labels
                    applyCountdownTextColor(holder.countDownTimer, context.getResources().getColor(R.color.brown_900));
                }

                // Update bottom text
                holder.bottomText.setText(Html.fromHtml(tournament.getTournamentPrefixString(true), Html.FROM_HTML_MODE_LEGACY));

                // Start countdown timer
                holder.countDownTimer.start(tournament.getCountDownMilliseconds());

            } catch (Exception e) {
                // If tournament data is invalid, use defaults
                holder.ctaPanel.setText("CLICK HERE TO BUY TICKET");
                // Same look as the unpurchased branch, but the bottom text comes from
                // getTournamentInfoText instead of tournament data, and the countdown is not
                // started on this path.
                holder.gameArtTournament.setBackgroundResource(R.drawable.gradient_jackpot_animation);
                AnimationDrawable animation2 = (AnimationDrawable) holder.gameArtTournament.getBackground();
                animation2.setEnterFadeDuration(0);
                animation2.setExitFadeDuration(750);
                animation2.start();
                holder.ctaPanel.setTextColor(context.getResources().getColor(android.R.color.white));
                holder.hourTitle.setTextColor(context.getResources().getColor(R.color.brown_900));
                holder.minutesTitle.setTextColor(context.getResources().getColor(R.color.brown_900));
                holder.secondsTitle.setTextColor(context.getResources().getColor(R.color.brown_900));
                holder.bottomText.setTextColor(context.getResources().getColor(R.color.brown_900));
                // CountdownView time labels
                applyCountdownTextColor(holder.countDownTimer, context.getResources().getColor(R.color.brown_900));
                holder.bottomText.setText(getTournamentInfoText());
            }

        } else {
            // Plain game row: only the art image is visible, and the tournament views are hidden
            // so recycled tournament state does not show through.
            holder.tournamentPanel.setVisibility(View.GONE);
            holder.gameArt.setVisibility(View.VISIBLE);
            holder.gameIcon.setVisibility(View.GONE);
            holder.gameArtTournament.setVisibility(View.GONE);
            holder.tournamentIcon.setVisibility(View.GONE);
            holder.countDownPanel.setVisibility(View.GONE);
            holder.bottomText.setVisibility(View.GONE);

            // Load local game art only (no gameIcon)
            Glide.with(context)
                    .load(getLocalGameArt(game))
                    .centerCrop()
                    .into(holder.gameArt);
        }

        // Listeners are created anew on every bind so they capture this row's current game, not
        // the game a recycled holder showed before; the whole card, the images and the play button
        // all lead to onPlayClicked.
        View.OnClickListener playClickListener = v -> listener.onPlayClicked(game);

        holder.itemView.setOnClickListener(playClickListener);
        holder.gameArt.setOnClickListener(playClickListener);
        holder.gameIcon.setOnClickListener(playClickListener);
        holder.gameArtTournament.setOnClickListener(playClickListener);
        holder.tournamentIcon.setOnClickListener(playClickListener);
        holder.playButton.setOnClickListener(playClickListener);
        holder.howToPlay.setOnClickListener(v -> listener.onHowToPlayClicked(game));
    }

    /**
     * Maps the game reference case-insensitively to a bundled asset URI for Glide; for example
     * "KWIKIES" and "kadi_kwikies" both give kwikies.png. A null or unknown reference falls
     * through to kadi.png, because equalsIgnoreCase returns false for null.
     */
    private String getLocalGameArt(SelectGame game) {
        String gameRef = game.getGameRef();
        if ("kadi".equalsIgnoreCase(gameRef)) {
            return "file:///android_asset/game_arts/kadi.png";
        } else if ("kadi_kwikies".equalsIgnoreCase(gameRef) || "kwikies".equalsIgnoreCase(gameRef)) {
            return "file:///android_asset/game_arts/kwikies.png";
        } else if ("ak47".equalsIgnoreCase(gameRef)) {
            return "file:///android_asset/game_arts/ak47.png";
        }
        return "file:///android_asset/game_arts/kadi.png";
    }

    /**
     * Builds the fallback bottom text and sets the day word, the start time and the ticket price
     * in bold.
     */
    private CharSequence getTournamentInfoText() {
        // Determine whether the next tournament event starts today or tomorrow
        Calendar now = Calendar.getInstance();
        Calendar todayTarget = Calendar.getInstance();
        todayTarget.set(Calendar.HOUR_OF_DAY, 21);
        todayTarget.set(Calendar.MINUTE, 0);
        todayTarget.set(Calendar.SECOND, 0);

        // Compares now with 21:00:00 today in the default time zone: at 20:59 the text says Today,
        // and from 21:00:00 onward it says Tomorrow.
        String startsWhen = now.before(todayTarget) ? "Today" : "Tomorrow";

        String infoText = "  Tournament Starts " + startsWhen + " at 09:00 PM, " + "Ticket Costs 20 Kash";
        SpannableString spannableString = new SpannableString(infoText);

        // Each span range comes from finding its substring in infoText; with "Today", the prefix "
        // Tournament Starts " is 20 characters long, so the bold range runs from 20 to 25.
        int startsWhenStart = infoText.indexOf(startsWhen);
        int startsWhenEnd = startsWhenStart + startsWhen.length();

        int eventStartStart = infoText.indexOf("09:00 PM");
        int eventStartEnd = eventStartStart + "09:00 PM".length();

        int ticketPriceStart = infoText.indexOf("20 Kash");
        int ticketPriceEnd = ticketPriceStart + "20 Kash".length();

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold style from spreading to text inserted at either
        // edge of a range.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), startsWhenStart, startsWhenEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), eventStartStart, eventStartEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), ticketPriceStart, ticketPriceEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * Applies dynamic text colors to CountdownView via DynamicConfig
     */
    private void applyCountdownTextColor(CountdownView countdownView, int textColor) {
        // Returns without doing anything when the holder found no count_down_timer view in the
        // layout.
        if (countdownView == null) return;

        // The same colour is used for both the time digits and their suffix labels, so the two
        // always change together.
        DynamicConfig.Builder builder = new DynamicConfig.Builder();
        builder.setTimeTextColor(textColor);
        builder.setSuffixTextColor(textColor);

        countdownView.dynamicShow(builder.build());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never asked for a position in it.
        return games == null ? 0 : games.size();
    }

    /**
     * Looks up each subview once per inflated row so binds avoid repeated findViewById calls; a
     * view absent from the layout stays null.
     */
    static class GameViewHolder extends RecyclerView.ViewHolder {
        TextView gameTitle, bottomText;
        TextView ctaPanel;
        TextView hourTitle, minutesTitle, secondsTitle;
        CountdownView countDownTimer;
        ImageView gameArt, gameArtTournament, gameIcon, tournamentIcon;
        Button playButton, howToPlay;
        LinearLayout buttonsView, countDownPanel;
        RelativeLayout tournamentPanel;

        GameViewHolder(@NonNull View itemView) {
            super(itemView);
            gameTitle = itemView.findViewById(R.id.game_title);
            bottomText = itemView.findViewById(R.id.bottom_text);
            ctaPanel = itemView.findViewById(R.id.cta_panel);
            hourTitle = itemView.findViewById(R.id.hour_title);
            minutesTitle = itemView.findViewById(R.id.minutes_title);
            secondsTitle = itemView.findViewById(R.id.seconds_title);
            countDownTimer = itemView.findViewById(R.id.count_down_timer);
            gameArt = itemView.findViewById(R.id.game_art);
            gameArtTournament = itemView.findViewById(R.id.game_art_tournament);
            gameIcon = itemView.findViewById(R.id.game_icon);
            tournamentIcon = itemView.findViewById(R.id.tournament_icon);
            playButton = itemView.findViewById(R.id.play_button);
            howToPlay = itemView.findViewById(R.id.how_to_play);
            buttonsView = itemView.findViewById(R.id.buttonsView);
            countDownPanel = itemView.findViewById(R.id.count_down_panel);
            tournamentPanel = itemView.findViewById(R.id.tournament_panel);
        }
    }
}
