/*
 * Fills one wallet transaction row with the title, time, a signed currency label beside the
 * unsigned amount, a colour for direction and currency, and an icon. bind sets the text and
 * colours, then setupIcon resets every icon view and applies the first rule that matches, in a
 * fixed order: swap, rain bonus, tournament, withdraw, gift, reward, then a letter fallback.
 */
package com.dorlara.app.wallet;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlara.app.R;
import com.dorlara.app.model.Transaction;

public class TransactionViewHolder extends RecyclerView.ViewHolder {

    private final TextView title;
    private final TextView subtitle;
    private final TextView currencyLabel;
    private final TextView amount;
    private final TextView time;
    private final ImageView iconProfile;
    private final TextView iconText;
    private final ImageView onlineIndicator;
    private final ImageView messageIndicator;
    private final RelativeLayout rowContainer;
    private final RelativeLayout iconBack;

    public TransactionViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.list_title);
        subtitle = itemView.findViewById(R.id.list_subtitle);
        // The layout's message text views are reused: the first shows sign and currency, the
        // emphasised one the amount.
        currencyLabel = itemView.findViewById(R.id.message_text);
        amount = itemView.findViewById(R.id.message_text_emphasis);
        time = itemView.findViewById(R.id.time);

        iconProfile = itemView.findViewById(R.id.icon_profile);
        iconText = itemView.findViewById(R.id.icon_text);
        onlineIndicator = itemView.findViewById(R.id.online_indicator);
        messageIndicator = itemView.findViewById(R.id.message_indicator);
        rowContainer = itemView.findViewById(R.id.row_container);
        iconBack = itemView.findViewById(R.id.icon_back);

        // Hide unused elements
        subtitle.setVisibility(View.GONE);
        onlineIndicator.setVisibility(View.GONE);
        messageIndicator.setVisibility(View.GONE);
    }

    public void bind(Transaction item) {
        String actionType = item.getTransactionActionType();
        String transactionType = item.getTransactionType();
        String currencyType = item.getCurrencyType();
        int rawAmount = item.getAmount();

        title.setText(actionType);
        // Hidden again on every bind, not only in the constructor.
        subtitle.setVisibility(View.GONE);
        time.setText(item.getCreatedAt());

        // The sign goes into the currency label and the amount shows its absolute value; e.g. -250
        // Kash shows "- Kash" and "250".
        boolean isNegative = rawAmount < 0;
        int absoluteAmount = Math.abs(rawAmount);

        String sign = isNegative ? "- " : "+ ";
        currencyLabel.setText(sign + currencyType);
        amount.setText(String.valueOf(absoluteAmount));

        // Negative amounts are red for every currency; positive Kash is blue and other positive
        // currencies are green.
        int color = isNegative
                ? Color.parseColor("#B94A48")
                : ("Kash".equalsIgnoreCase(currencyType)
                ? Color.parseColor("#1976D2")
                : Color.parseColor("#168A3A"));

        currencyLabel.setTextColor(color);
        amount.setTextColor(color);

        setupIcon(actionType, transactionType);
    }

    private void setupIcon(String actionTitle, String transactionType) {
        // Each property a branch may change is reset first, because a recycled holder still
        // carries the previous row's icon state.
        iconBack.setVisibility(View.VISIBLE);
        iconProfile.setVisibility(View.VISIBLE);
        iconText.setVisibility(View.VISIBLE);
        iconProfile.clearColorFilter();
        iconProfile.setBackgroundColor(0);
        iconProfile.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);

        // Checked before the other rules, so a swap_bonus type or a title containing "swap" gets
        // the swap icon even when a later rule would also match.
        boolean isSwapTransaction = "swap".equalsIgnoreCase(transactionType)
                || "swap_bonus".equalsIgnoreCase(transactionType)
                || (actionTitle != null && actionTitle.toLowerCase().contains("swap"));

        if (isSwapTransaction) {
            iconBack.setVisibility(View.GONE);
            iconText.setVisibility(View.GONE);
            iconProfile.setVisibility(View.VISIBLE);
            iconProfile.clearColorFilter();
            iconProfile.setBackgroundColor(0);
            iconProfile.setImageResource(R.drawable.money_swap_icon);
            iconProfile.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            iconProfile.setAdjustViewBounds(false);
            return;
        }

        // Rain bonus icons (remove the circle). The title arrives humanised ("Rain Bonus"), so it
        // is turned back into the raw action type before comparing.
        if ("rain_bonus".equalsIgnoreCase(transactionType) ||
                (actionTitle != null && "rain_bonus".equalsIgnoreCase(actionTitle.replace(' ', '_')))) {
            iconBack.setVisibility(View.GONE);
            iconText.setVisibility(View.GONE);
            iconProfile.setImageResource(R.drawable.money_rain_icon);
            iconProfile.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
            return;
        }

        // Tournament icons (remove the circle)
        if (actionTitle != null && actionTitle.toLowerCase().contains("tournament")) {
            iconBack.setVisibility(View.GONE);
            iconText.setVisibility(View.GONE);
            iconProfile.setImageResource(R.drawable.tournament_icon);
            iconProfile.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
            return;
        }

        // Withdraw icon (S)
        if ("withdraw".equalsIgnoreCase(transactionType)) {
            // The circle rules keep the background and letter views visible from the reset and
            // only tint the circle and set the letters.
            iconProfile.setImageResource(R.drawable.bg_circle);
            iconProfile.setColorFilter(Color.parseColor("#F8D7DA"));
            iconText.setText("S");
            iconText.setTextColor(Color.parseColor("#B94A48"));
            return;
        }

        // Gift icon (VG)
        if ("gift".equalsIgnoreCase(transactionType)) {
            iconProfile.setImageResource(R.drawable.bg_circle);
            iconProfile.setColorFilter(Color.parseColor("#DFF5E3"));
            iconText.setText("VG");
            iconText.setTextColor(Color.parseColor("#168A3A"));
            return;
        }

        // Reward icon (DR)
        if ("reward".equalsIgnoreCase(transactionType)) {
            iconProfile.setImageResource(R.drawable.bg_circle);
            iconProfile.setColorFilter(Color.parseColor("#DFF5E3"));
            iconText.setText("DR");
            iconText.setTextColor(Color.parseColor("#168A3A"));
            return;
        }

        // Default: first letter of the action title
        iconProfile.setImageResource(R.drawable.bg_wallet_transaction_circle);
        // First letter of the title, upper-cased, e.g. "deposit" gives "D"; a null or empty title
        // gives "?".
        iconText.setText(actionTitle != null && !actionTitle.isEmpty()
                ? actionTitle.substring(0, 1).toUpperCase() : "?");
        iconText.setTextColor(Color.parseColor("#168A3A"));
    }
}
