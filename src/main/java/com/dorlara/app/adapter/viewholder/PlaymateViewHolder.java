/*
 * Binds one playmate row in a RecyclerView list: name, avatar or initials, win/loss badge,
 * last-interaction day, a status or stake second line, a presence dot and the row's selected look.
 * bind() stores the item's Playmate in a field, resets the views a recycled row may still show,
 * then calls the private binders in a fixed order; bindSelectedState runs last because it can hide
 * the presence dot that bindOnlineIndicator just showed. A tap on the row flips the Playmate's
 * selected flag, redraws only the selection visuals and reports the new value to the listener.
 */
package com.dorlara.app.adapter.viewholder;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorlara.app.R;
import com.dorlara.app.interfaces.PlaymateSelectionListener;
import com.dorlara.app.listitem.PlaymateListItem;
import com.dorlara.app.model.Playmate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PlaymateViewHolder extends RecyclerView.ViewHolder {

  private final TextView title;
  private final TextView messageText;
  private final TextView messageTextEmphasis;
  private final TextView time;
  private final TextView iconText;
  private final TextView winRatio;

  private final ImageView profile;
  private final ImageView contactIndicator;
  private final ImageView verifiedIndicator;
  private final ImageView onlineIndicator;
  private final ImageView messageTypeIcon;

  private final ProgressBar progress;

  private final ConstraintLayout line2;
  private final RelativeLayout rowContainer;
  private final RelativeLayout iconBack;
  private final RelativeLayout iconFront;

  /**
   * Playmate of the most recent bind; the click lambda reads this field when tapped, so a rebound
   * holder always toggles its current item.
   */
  private Playmate playmate;

  public PlaymateViewHolder(View itemView) {
    super(itemView);

    title = itemView.findViewById(R.id.list_title);
    messageText = itemView.findViewById(R.id.message_text);
    messageTextEmphasis = itemView.findViewById(R.id.message_text_emphasis);
    time = itemView.findViewById(R.id.time);

    iconText = itemView.findViewById(R.id.icon_text);
    winRatio = itemView.findViewById(R.id.win_ratio);

    profile = itemView.findViewById(R.id.icon_profile);
    contactIndicator = itemView.findViewById(R.id.is_contact_indicator);
    verifiedIndicator = itemView.findViewById(R.id.is_verified_indicator);
    onlineIndicator = itemView.findViewById(R.id.online_indicator);
    messageTypeIcon = itemView.findViewById(R.id.message_type_icon);

    progress = itemView.findViewById(R.id.ellipsis_animation);

    line2 = itemView.findViewById(R.id.line_2);
    rowContainer = itemView.findViewById(R.id.row_container);
    iconBack = itemView.findViewById(R.id.icon_back);
    iconFront = itemView.findViewById(R.id.icon_front);
  }

  public void bind(
          Context context,
          PlaymateListItem listItem,
          PlaymateSelectionListener listener
  ) {
    playmate = listItem.getPlaymate();

    // A null name shows the fixed label "Player"; any other name is shown trimmed.
    title.setText(playmate.getName() == null ? "Player" : playmate.getName().trim());

    // These start hidden so each binder only turns on what applies; bindLastInteraction and
    // bindSecondLine may show time and messageTypeIcon again.
    progress.setVisibility(View.GONE);
    messageTypeIcon.setVisibility(View.GONE);
    time.setVisibility(View.GONE);

    // The flags are ints and only exactly 1 shows an indicator; 0 or any other value hides it.
    contactIndicator.setVisibility(playmate.getIsContact() == 1 ? View.VISIBLE : View.GONE);
    verifiedIndicator.setVisibility(playmate.getIsVerified() == 1 ? View.VISIBLE : View.GONE);

    bindAvatar(context);
    bindWinRatio();
    bindLastInteraction();
    bindSecondLine(context);
    bindOnlineIndicator();
    bindSelectedState(context);

    // The listener is replaced on every bind, and the toggle changes the model before notifying,
    // so listener receives the new selected value; listener must be non-null.
    rowContainer.setOnClickListener(v -> {
      playmate.setSelected(!playmate.isSelected());
      bindSelectedState(context);
      listener.onPlaymateSelectionChanged(playmate, playmate.isSelected());
    });
  }

  private void bindAvatar(Context context) {
    String imageUrl = playmate.getProfileImage();

    // A null or blank URL draws a tinted circle with initials instead of loading an image.
    if (imageUrl == null || imageUrl.trim().isEmpty()) {
      // A photo still loading for the row this holder showed before must not land later.
      Glide.with(context).clear(profile);
      profile.setImageResource(R.drawable.bg_circle);
      profile.setColorFilter(0xFF78909C);
      iconText.setText(initials(playmate.getName()));
      iconText.setVisibility(View.VISIBLE);
    } else {
      iconText.setVisibility(View.GONE);
      // A recycled row may still carry the tint from the initials branch, which would otherwise
      // color the loaded photo.
      profile.clearColorFilter();

      // The profile drawable shows while loading and again if the load fails.
      Glide.with(context)
              .load(imageUrl)
              .circleCrop()
              .placeholder(R.drawable.profile)
              .error(R.drawable.profile)
              .into(profile);
    }
  }

  private void bindWinRatio() {
    // matchCount only decides visibility; the text and color come from won and lost, e.g. 5 won
    // and 3 lost gives "5 - 3" on green, 2 and 2 gives blue.
    int matchCount = playmate.getOneOnOneGames();
    int wonCount = playmate.getOneOnOneGamesWon();
    int lostCount = playmate.getOneOnOneGamesLost();

    winRatio.setText(wonCount + " - " + lostCount);

    if (wonCount > lostCount) {
      winRatio.setBackgroundResource(R.drawable.rounded_corner_text_green);
    } else if (wonCount < lostCount) {
      winRatio.setBackgroundResource(R.drawable.rounded_corner_text_red);
    } else {
      winRatio.setBackgroundResource(R.drawable.rounded_corner_text_blue);
    }

    // With zero or negative matchCount the badge is hidden even if it was filled above.
    winRatio.setVisibility(matchCount > 0 ? View.VISIBLE : View.GONE);
    winRatio.bringToFront();
  }

  private void bindLastInteraction() {
    if (!playmate.getShowLastInteraction()) {
      time.setVisibility(View.GONE);
      return;
    }

    // A missing or unparseable timestamp formats to "", which hides the time below.
    String formattedTime = formatLastInteraction(playmate.getLastInteractionAt());

    if (formattedTime.isEmpty()) {
      time.setVisibility(View.GONE);
    } else {
      time.setText(formattedTime);
      time.setVisibility(View.VISIBLE);
    }
  }

  private void bindSecondLine(Context context) {
    String stakeRange = playmate.getStakeRangeString();

    // Playing or busy takes priority over the stake range, and only this branch shows
    // messageTypeIcon.
    if (playmate.getIsPlaying() == 1 || playmate.getIsBusy() == 1) {
      line2.setVisibility(View.VISIBLE);
      messageTypeIcon.setVisibility(View.VISIBLE);

      messageTypeIcon.setImageResource(R.drawable.ic_baseline_north_east_red_14);

      messageText.setText("Playing:");
      messageText.setTextColor(attrColor(context, R.attr.negativeButtonBackgroundColor));

      messageTextEmphasis.setText("In game");
      messageTextEmphasis.setTextColor(attrColor(context, R.attr.negativeButtonBackgroundColor));
      messageTextEmphasis.setVisibility(View.VISIBLE);
      return;
    }

    if (stakeRange != null && !stakeRange.isEmpty()) {
      line2.setVisibility(View.VISIBLE);
      messageTypeIcon.setVisibility(View.GONE);

      messageText.setText("Stake:");
      // Resets the colors because a recycled row may still carry the negative color from the
      // playing branch.
      messageText.setTextColor(attrColor(context, R.attr.textColor));

      messageTextEmphasis.setText(stakeRange);
      messageTextEmphasis.setTextColor(attrColor(context, R.attr.textColor));
      messageTextEmphasis.setVisibility(View.VISIBLE);
      return;
    }

    // With neither status nor stake the whole second line is hidden; its texts keep whatever a
    // previous bind set.
    line2.setVisibility(View.GONE);
  }

  private void bindOnlineIndicator() {
    // Clears every look that a previous bind or the selected state may have changed before
    // choosing the image.
    onlineIndicator.clearColorFilter();
    onlineIndicator.setImageTintList(null);
    onlineIndicator.setBackground(null);
    onlineIndicator.setAlpha(1.0f);
    onlineIndicator.setVisibility(View.VISIBLE);

    // Precedence is busy or playing, then foreground, then in service, then the default circle.
    if (playmate.getIsBusy() == 1 || playmate.getIsPlaying() == 1) {
      onlineIndicator.setImageResource(R.drawable.circle_busy_indicator);
    } else if (playmate.getIsOnForeground() == 1) {
      onlineIndicator.setImageResource(R.drawable.circle_online_indicator);
    } else if (playmate.getIsInService() == 1) {
      onlineIndicator.setImageResource(R.drawable.circle_away_indicator);
    } else {
      onlineIndicator.setImageResource(R.drawable.circle_profile_message);
    }

    onlineIndicator.bringToFront();
  }

  private void bindSelectedState(Context context) {
    // Selected rows swap to the back icon, hide the dot and use the selected background; the
    // unselected path rebinds the dot so it reappears.
    if (playmate.isSelected()) {
      iconFront.setVisibility(View.GONE);
      iconBack.setVisibility(View.VISIBLE);
      onlineIndicator.setVisibility(View.GONE);
      rowContainer.setBackgroundColor(attrColor(context, R.attr.colorRowSelected));
    } else {
      iconBack.setVisibility(View.GONE);
      iconFront.setVisibility(View.VISIBLE);
      rowContainer.setBackgroundColor(attrColor(context, R.attr.colorBackground));
      bindOnlineIndicator();
      onlineIndicator.setAlpha(1.0f);
      // Raised Z draws the dot above the avatar views.
      onlineIndicator.setTranslationZ(10f);
      onlineIndicator.bringToFront();
    }
  }

  private int attrColor(Context context, int attrId) {
    TypedValue typedValue = new TypedValue();
    // Reads the resolved attribute's data as the color; resolveRefs true follows references to the
    // final value.
    context.getTheme().resolveAttribute(attrId, typedValue, true);
    return typedValue.data;
  }

  /**
   * Uses first letters of the first two words only: "red fox" gives "RF", "sam" gives "S", blank
   * gives "P".
   */
  private String initials(String name) {
    if (name == null || name.trim().isEmpty()) {
      return "P";
    }

    String[] parts = name.trim().split("\\s+");

    if (parts.length == 1) {
      return parts[0].substring(0, 1).toUpperCase();
    }

    return (parts[0].substring(0, 1) + parts[1].substring(0, 1)).toUpperCase();
  }

  private String formatLastInteraction(String value) {
    Date date = parseDate(value);

    if (date == null) {
      return "";
    }

    // Day and English month abbreviation only; the year is dropped.
    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM", Locale.US);
    return formatter.format(date);
  }

  private Date parseDate(String value) {
    if (value == null || value.trim().isEmpty()) {
      return null;
    }

    String cleaned = value.trim();

    // SimpleDateFormat's Z pattern accepts offsets like +0000 but not a literal Z, so a trailing Z
    // is rewritten.
    if (cleaned.endsWith("Z")) {
      cleaned = cleaned.substring(0, cleaned.length() - 1) + "+0000";
    }

    String[] patterns = new String[]{
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd HH:mm:ss"
    };

    // Patterns are tried in order and the first that parses wins; the last has no zone, so it is
    // read in the device's default time zone.
    for (String pattern : patterns) {
      try {
        SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
        return parser.parse(cleaned);
      } catch (Exception ignored) {
      }
    }

    return null;
  }
}
