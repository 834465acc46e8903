/*
 * Binds Playmate records to the generic row layout as a selectable list. Each bind sets the name,
 * contact and verified markers, a coloured win-loss badge, a second line for stake range or
 * playing state, a "Recent" label, initials and a status dot. Selection is stored on each Playmate
 * rather than in the adapter. The row background mirrors isSelected, and a tap flips it and asks
 * for that position to be rebound.
 */
package com.dorlara.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlara.app.R;
import com.dorlara.app.model.Playmate;

import java.util.List;

/**
 * Adapter for displaying eligible gamers inside the gamers page/fragment
 */
public class GamersAdapter extends RecyclerView.Adapter<GamersAdapter.GamerViewHolder> {

    /**
     * This is the caller's own list, held by reference. Selection changes are written into its
     * Playmate objects.
     */
    private final List<Playmate> gamers;

    private final Context context;

    public GamersAdapter(Context context, List<Playmate> gamers) {
        this.context = context;
        this.gamers = gamers;
    }

    @NonNull
    @Override
    public GamerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Reuses the generic row layout shared by the other lists
        View view = LayoutInflater.from(context)
                .inflate(R.layout.list_row_generic_activity, parent, false);
        return new GamerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GamerViewHolder holder, int position) {
        Playmate gamer = gamers.get(position);

        holder.title.setText(gamer.getName());

        // The flags are ints, and only the value 1 shows a marker; any other value hides it.
        holder.contactIndicator.setVisibility(gamer.getIsContact() == 1 ? View.VISIBLE : View.GONE);
        holder.verifiedIndicator.setVisibility(gamer.getIsVerified() == 1 ? View.VISIBLE : View.GONE);

        // For example, 5 won and 3 lost shows "5 - 3" on green, 2 and 4 shows red, and 2 and 2
        // shows blue.
        holder.winRatio.setText(gamer.getOneOnOneGamesWon() + " - " + gamer.getOneOnOneGamesLost());
        if (gamer.getOneOnOneGamesWon() > gamer.getOneOnOneGamesLost()) {
            holder.winRatio.setBackgroundResource(R.drawable.rounded_corner_text_green);
        } else if (gamer.getOneOnOneGamesWon() < gamer.getOneOnOneGamesLost()) {
            holder.winRatio.setBackgroundResource(R.drawable.rounded_corner_text_red);
        } else {
            holder.winRatio.setBackgroundResource(R.drawable.rounded_corner_text_blue);
        }

        // The badge is hidden when the one-on-one game count is 0 or less, whatever the won and
        // lost numbers are.
        holder.winRatio.setVisibility(gamer.getOneOnOneGames() > 0 ? View.VISIBLE : View.GONE);

        holder.messageIcon.setVisibility(View.GONE);

        // A stake range takes priority over the playing label. getStakeRangeString must not return
        // null, because isEmpty is called on it directly.
        String stakeRangeString = gamer.getStakeRangeString();
        if (!stakeRangeString.isEmpty()) {
            // Line 2 displays the stake range
            holder.line2.setVisibility(View.VISIBLE);
            holder.messageText.setText("Stake:");
            holder.messageTextEmphasis.setText(stakeRangeString);
            holder.messageTextEmphasis.setVisibility(View.VISIBLE);
        } else if (gamer.getIsPlaying() == 1) {
            holder.line2.setVisibility(View.VISIBLE);
            holder.messageText.setText("Playing:");
            // The emphasis text is hidden because a reused holder may still hold stake text from
            // another gamer.
            holder.messageTextEmphasis.setVisibility(View.GONE);
        } else {
            holder.line2.setVisibility(View.GONE);
        }

        if (gamer.getShowLastInteraction()) {
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText("Recent");
        } else {
            holder.time.setVisibility(View.GONE);
        }

        // The avatar is always the plain circle with initials, and no photo is loaded for gamers.
        holder.iconText.setText(getInitials(gamer.getName()));
        holder.profileImage.setImageResource(R.drawable.bg_circle);

        bindOnlineIndicator(holder, gamer);

        // The background follows the gamer's selection, as this holder may have shown another.
        holder.rowContainer.setBackgroundColor(gamer.isSelected() ? context.getColor(R.color.colorRowSelected) : context.getColor(android.R.color.transparent));

        // When the row is clicked, the row's selection state is toggled
        holder.rowContainer.setOnClickListener(view -> {
            // The position was captured at bind time, and notifyItemChanged rebinds that index.
            // The rebind repaints the background from isSelected.
            boolean isSelected = gamer.isSelected();
            gamer.setSelected(!isSelected);
            // The background changes at once, before the rebind happens.
            holder.rowContainer.setBackgroundColor(!isSelected ? context.getColor(R.color.colorRowSelected) : context.getColor(android.R.color.transparent));
            notifyItemChanged(position);
        });
    }

    /**
     * The first matching check wins, in this order: busy, foreground, in service, not active. For
     * example, busy = 1 and foreground = 1 shows the busy dot. Only an active gamer who matches
     * none of the first three gets INVISIBLE, which keeps the dot's space in the layout.
     */
    private void bindOnlineIndicator(@NonNull GamerViewHolder holder, Playmate gamer) {
        if (gamer.getIsBusy() == 1) {
            holder.onlineIndicator.setVisibility(View.VISIBLE);
            holder.onlineIndicator.setImageResource(R.drawable.circle_busy_indicator);
        } else if (gamer.getIsOnForeground() == 1) {
            holder.onlineIndicator.setVisibility(View.VISIBLE);
            holder.onlineIndicator.setImageResource(R.drawable.circle_online_indicator);
        } else if (gamer.getIsInService() == 1) {
            holder.onlineIndicator.setVisibility(View.VISIBLE);
            holder.onlineIndicator.setImageResource(R.drawable.circle_away_indicator);
        } else if (gamer.getIsActive() != 1) {
            holder.onlineIndicator.setVisibility(View.VISIBLE);
            holder.onlineIndicator.setImageResource(R.drawable.circle_profile_message);
        } else {
            holder.onlineIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same rule as the history list: "ana maria lopez" gives "AM", one word gives one letter, and
     * a null or blank name gives "K".
     */
    private String getInitials(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "K";
        }

        String[] nameParts = name.trim().split("\\s+");
        if (nameParts.length == 1) {
            return nameParts[0].substring(0, 1).toUpperCase();
        }

        return (nameParts[0].substring(0, 1) + nameParts[1].substring(0, 1)).toUpperCase();
    }

    @Override
    public int getItemCount() {
        return gamers.size();
    }

    /**
     * Holds the generic row's views for one gamer row.
     */
    static class GamerViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView messageText;
        TextView messageTextEmphasis;
        TextView time;
        TextView iconText;
        TextView winRatio;

        ImageView profileImage;
        ImageView contactIndicator;
        ImageView verifiedIndicator;
        ImageView onlineIndicator;
        ImageView messageIcon;

        ProgressBar ellipsisAnimation;

        RelativeLayout rowContainer;
        RelativeLayout iconContainer;
        RelativeLayout iconBack;
        RelativeLayout iconFront;

        ConstraintLayout line2;

        public GamerViewHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.list_title);
            messageText = itemView.findViewById(R.id.message_text);
            messageTextEmphasis = itemView.findViewById(R.id.message_text_emphasis);
            time = itemView.findViewById(R.id.time);
            iconText = itemView.findViewById(R.id.icon_text);
            winRatio = itemView.findViewById(R.id.win_ratio);

            profileImage = itemView.findViewById(R.id.icon_profile);
            contactIndicator = itemView.findViewById(R.id.is_contact_indicator);
            verifiedIndicator = itemView.findViewById(R.id.is_verified_indicator);
            onlineIndicator = itemView.findViewById(R.id.online_indicator);
            messageIcon = itemView.findViewById(R.id.message_type_icon);

            ellipsisAnimation = itemView.findViewById(R.id.ellipsis_animation);

            rowContainer = itemView.findViewById(R.id.row_container);
            iconContainer = itemView.findViewById(R.id.icon_container);
            iconBack = itemView.findViewById(R.id.icon_back);
            iconFront = itemView.findViewById(R.id.icon_front);

            line2 = itemView.findViewById(R.id.line_2);
            // Set once at creation. onBindViewHolder never changes these three, so they stay this
            // way for the life of the holder.
            ellipsisAnimation.setVisibility(View.GONE);
            iconBack.setVisibility(View.GONE);
            iconFront.setVisibility(View.VISIBLE);
        }
    }
}
