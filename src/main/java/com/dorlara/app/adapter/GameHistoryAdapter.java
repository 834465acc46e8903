/*
 * Binds game history entries, some of them section headers, to the generic row layout in a
 * RecyclerView. Each bind first checks the header flag. Headers show only a grey title and hide
 * the other widgets. Game rows fill in stake, result and time text, an avatar that Glide loads or
 * that is drawn as initials, and colours picked by substring tests on the result type. Because
 * holders are reused, each branch sets the visibility, colours and click handler of the widgets it
 * uses or hides. A tap goes to the optional listener, or shows a short toast with the name when
 * there is none.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorlara.app.R;
import com.dorlara.app.model.Playmate;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying game history inside the Game History page/fragment
 */
public class GameHistoryAdapter extends RecyclerView.Adapter<GameHistoryAdapter.HistoryViewHolder> {

    /**
     * Receives taps on game rows only, because header rows get no click handler.
     */
    public interface HistoryClickListener {
        void onHistoryClicked(HistoryItem item);
    }

    /**
     * Data for one row. For a header row, opponentName holds the section title that is shown.
     */
    public static class HistoryItem {
        public String profileImage = "";
        public String opponentName;
        public boolean header;
        public String gameRef;
        public int stakeAmount;
        public String stakeType;
        public String stakeText;
        public String resultText;
        public String timeText;
        public String resultType;
        public ArrayList<Playmate> players = new ArrayList<>();

        public HistoryItem(String opponentName, String stakeText, String resultText, String timeText, String resultType) {
            this.opponentName = opponentName;
            this.stakeText = stakeText;
            this.resultText = resultText;
            this.timeText = timeText;
            this.resultType = resultType;
        }

        /**
         * Builds a section header: the title goes into opponentName, the other texts are empty and
         * resultType is "header". Binding decides what kind of row this is only from the header
         * flag.
         */
        public static HistoryItem header(String title) {
            HistoryItem item = new HistoryItem(title, "", "", "", "header");
            item.header = true;
            return item;
        }
    }

    /**
     * Caches the views of the generic row so binding does not look them up again. Every id must
     * exist in list_row_generic_activity, or its field stays null and the first bind that touches
     * it throws.
     */
    static class HistoryViewHolder extends RecyclerView.ViewHolder {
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

        RelativeLayout iconBack;
        RelativeLayout iconFront;

        ConstraintLayout line2;

        public HistoryViewHolder(@NonNull View itemView) {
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

            iconBack = itemView.findViewById(R.id.icon_back);
            iconFront = itemView.findViewById(R.id.icon_front);

            line2 = itemView.findViewById(R.id.line_2);
        }
    }

    /**
     * This is the caller's own list, held by reference. Changes to it show only after the caller
     * notifies this adapter.
     */
    private final List<HistoryItem> historyItems;

    private final Context context;
    private final HistoryClickListener listener;

    /**
     * Without a listener, tapping a game row shows a toast with the opponent name.
     */
    public GameHistoryAdapter(Context context, List<HistoryItem> historyItems) {
        this(context, historyItems, null);
    }

    public GameHistoryAdapter(Context context, List<HistoryItem> historyItems, HistoryClickListener listener) {
        this.context = context;
        this.historyItems = historyItems;
        this.listener = listener;
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Reuses the generic row layout shared by the other lists
        View view = LayoutInflater.from(context)
                .inflate(R.layout.list_row_generic_activity, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        HistoryItem item = historyItems.get(position);

        // A header returns early, after hiding every widget that a game row shows.
        if (item.header) {
            holder.title.setText(item.opponentName);
            holder.title.setTextColor(context.getResources().getColor(R.color.grey_700));

            holder.messageIcon.setVisibility(View.GONE);
            holder.messageText.setText("");
            holder.messageTextEmphasis.setVisibility(View.GONE);
            holder.time.setVisibility(View.GONE);
            holder.contactIndicator.setVisibility(View.GONE);
            holder.verifiedIndicator.setVisibility(View.GONE);
            holder.winRatio.setVisibility(View.GONE);
            holder.onlineIndicator.setVisibility(View.INVISIBLE);
            holder.ellipsisAnimation.setVisibility(View.GONE);
            holder.iconBack.setVisibility(View.GONE);
            holder.iconFront.setVisibility(View.GONE);
            holder.line2.setVisibility(View.GONE);
            // Removing the handler stops a holder that was used for a game row from still sending
            // that row's item once it shows a header.
            holder.rowContainer.setOnClickListener(null);
            return;
        }

        // The title is set back to black because a reused holder may have shown a grey header.
        holder.title.setText(item.opponentName);
        holder.title.setTextColor(context.getResources().getColor(R.color.black));

        holder.messageIcon.setVisibility(View.VISIBLE);
        holder.messageText.setText(item.stakeText);
        holder.messageTextEmphasis.setText(item.resultText);
        holder.messageTextEmphasis.setVisibility(View.VISIBLE);

        holder.time.setVisibility(View.VISIBLE);
        holder.time.setText(item.timeText);

        holder.contactIndicator.setVisibility(View.GONE);
        holder.verifiedIndicator.setVisibility(View.GONE);
        holder.winRatio.setVisibility(View.GONE);

        // A null, empty or whitespace-only image falls back to initials on a tinted circle.
        if (item.profileImage == null || item.profileImage.trim().isEmpty()) {
            holder.iconText.setText(getInitials(item.opponentName));
            holder.iconText.setVisibility(View.VISIBLE);
            // A photo still loading for the row this holder showed before must not land later.
            Glide.with(context).clear(holder.profileImage);
            holder.profileImage.setImageResource(R.drawable.bg_circle);
            // The filter tints bg_circle. The photo branch clears it so that loaded photos are not
            // tinted.
            holder.profileImage.setColorFilter(0xFF78909C);
        } else {
            holder.iconText.setVisibility(View.GONE);
            holder.profileImage.clearColorFilter();
            // Glide shows the profile drawable while loading and on failure, and crops the photo
            // to a circle.
            Glide.with(context)
                    .load(item.profileImage)
                    .circleCrop()
                    .placeholder(R.drawable.profile)
                    .error(R.drawable.profile)
                    .into(holder.profileImage);
        }

        // These calls undo what a header bind hid when this holder was last used for a header.
        holder.onlineIndicator.setVisibility(View.INVISIBLE);
        holder.ellipsisAnimation.setVisibility(View.GONE);
        holder.iconBack.setVisibility(View.GONE);
        holder.iconFront.setVisibility(View.VISIBLE);
        holder.line2.setVisibility(View.VISIBLE);

        // The flags come from substring matches, so one value can set several of them. For
        // example, "incoming_missed" sets isIncoming and isMissed: this gives the south-west icon
        // with a red tint, red stake text and red result text.
        boolean isIncoming = item.resultType != null && item.resultType.contains("incoming");
        boolean isMissed = item.resultType != null && item.resultType.contains("missed");
        boolean isWin = item.resultType != null && item.resultType.contains("win");
        boolean isLoss = item.resultType != null && item.resultType.contains("loss");

        holder.messageIcon.setImageResource(isIncoming ? R.drawable.ic_baseline_south_west_red_24 : R.drawable.ic_baseline_north_east_green_14);
        holder.messageIcon.setColorFilter(isMissed ? context.getResources().getColor(R.color.red_900) : context.getResources().getColor(R.color.grey_700));
        holder.messageText.setTextColor(isMissed ? context.getResources().getColor(R.color.red_900) : context.getResources().getColor(R.color.black));

        // Win is checked first, so a resultType containing both "win" and "loss" is coloured
        // green.
        if (isWin) {
            holder.messageTextEmphasis.setTextColor(context.getResources().getColor(R.color.green_900));
        } else if (isLoss || isMissed) {
            holder.messageTextEmphasis.setTextColor(context.getResources().getColor(R.color.red_900));
        } else {
            holder.messageTextEmphasis.setTextColor(context.getResources().getColor(R.color.grey_700));
        }

        // The lambda captures the item rather than its position, so a tap reports the item that
        // was bound.
        holder.rowContainer.setOnClickListener(view -> {
            if (listener != null) {
                listener.onHistoryClicked(item);
            } else {
                Toast.makeText(context, item.opponentName, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uppercases the first letter of each of the first two whitespace-separated words, so "ana
     * maria lopez" gives "AM" and "ana" gives "A". Null or blank names give "K". Splitting the
     * trimmed text yields no empty parts, so substring(0, 1) cannot fail.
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
        return historyItems.size();
    }
}
