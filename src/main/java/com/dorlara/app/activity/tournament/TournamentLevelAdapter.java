/*
 * Shows tournament levels as a vertical stepper list with the highest step at the top. setLevels
 * replaces the held list with a copy sorted by step number in descending order, then refreshes the
 * whole list. onBindViewHolder then colours each row by its step band, sets the connector trails
 * from the step number, and writes a title from the prize money and a subtitle from the win count.
 * The maxLevels value passed with the list marks which step is the top of the ladder.
 */
package com.dorlara.app.activity.tournament;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlara.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TournamentLevelAdapter
    extends RecyclerView.Adapter<TournamentLevelAdapter.LevelViewHolder> {

  /**
   * The adapter's own list: setLevels copies the given items into it, so the caller's list object
   * is never held.
   */
  private final List<TournamentLevel> levels = new ArrayList<>();
  /**
   * The step number treated as the top of the ladder; it stays 6 until setLevels passes another
   * value.
   */
  private int maxLevels = 6;

  /**
   * A null list leaves the adapter empty; otherwise items are sorted by step number, highest
   * first, so steps [1, 3, 2] become [3, 2, 1] and position 0 holds the highest step.
   */
  public void setLevels(List<TournamentLevel> levels, int maxLevels) {
    this.levels.clear();
    if (levels != null) {
      this.levels.addAll(levels);
    }
    this.maxLevels = maxLevels;
    Collections.sort(
        this.levels, (first, second) -> Integer.compare(second.getStepNumber(), first.getStepNumber()));
    notifyDataSetChanged();
  }

  @Override
  public LevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_stepper, parent, false);
    return new LevelViewHolder(view);
  }

  @Override
  public void onBindViewHolder(LevelViewHolder holder, int position) {
    TournamentLevel level = levels.get(position);
    int stepNumber = level.getStepNumber();
    int color;
    // Colour bands: steps 1–2 red, 3–5 yellow, and any other number, including 6 and above, 0 or
    // negative, green.
    if (stepNumber == 1 || stepNumber == 2) {
      color = holder.itemView.getContext().getColor(R.color.red_900);
    } else if (stepNumber == 3 || stepNumber == 4 || stepNumber == 5) {
      color = holder.itemView.getContext().getColor(R.color.yellow_700);
    } else {
      color = holder.itemView.getContext().getColor(R.color.green_900);
    }
    holder.stepNumber.setTextColor(holder.itemView.getContext().getColor(R.color.white));
    holder.prefix.setTextColor(color);
    holder.trailTop.setBackgroundColor(color);
    holder.trailBottom.setBackgroundColor(color);
    holder.stepCircle.setImageTintList(ColorStateList.valueOf(color));
    holder.stepNumber.setText(String.valueOf(stepNumber));
    holder.trailTop.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
    holder.trailBottom.setVisibility(position == levels.size() - 1 ? View.INVISIBLE : View.VISIBLE);
    // Every branch below sets both trails, so the step number decides the final visibility: the
    // top step hides its upper trail, step 1 hides its lower trail, and all others show both.
    if (stepNumber == maxLevels) {
      holder.trailTop.setVisibility(View.INVISIBLE);
      holder.trailBottom.setVisibility(View.VISIBLE);
    } else if (stepNumber == 1) {
      holder.trailTop.setVisibility(View.VISIBLE);
      holder.trailBottom.setVisibility(View.INVISIBLE);
    } else {
      holder.trailTop.setVisibility(View.VISIBLE);
      holder.trailBottom.setVisibility(View.VISIBLE);
    }

    // With no prize the prefix is hidden and the row reads as a qualifying step, e.g. step 2 shows
    // "Qualification to Level 3".
    if (level.getPrizeMoney() == 0) {
      holder.prefix.setVisibility(View.GONE);
      holder.title.setText("Qualification to Level " + (stepNumber + 1));
    } else {
      holder.prefix.setVisibility(View.VISIBLE);
      // Locale.US keeps the wording the same whatever the device locale; the amount comes from
      // Tournament.format.
      holder.title.setText(
          String.format(
              Locale.US, "%s KASH", Tournament.format(level.getPrizeMoney())));
    }

    // Step 1 reads "1St Win"; any other step reads as a streak, e.g. step 4 gives "4 WINS IN A
    // ROW".
    if (stepNumber == 1) {
      holder.subtitle.setText("1St Win");
    } else if (stepNumber == maxLevels) {
      holder.subtitle.setText("" + stepNumber + " WINS IN A ROW");
    } else {
      holder.subtitle.setText("" + stepNumber + " WINS IN A ROW");
    }
  }

  @Override
  public int getItemCount() {
    return levels.size();
  }
  /**
   * Holds the row's views, looked up once per inflated row so that binding does no further
   * lookups.
   */
  static class LevelViewHolder extends RecyclerView.ViewHolder {
    final View trailTop;
    final View trailBottom;
    final TextView stepNumber;
    final ImageView stepCircle;
    final TextView prefix;
    final TextView title;
    final TextView subtitle;

    LevelViewHolder(View view) {
      super(view);
      trailTop = view.findViewById(R.id.step_trail_top);
      trailBottom = view.findViewById(R.id.step_trail_bottom);
      stepNumber = view.findViewById(R.id.step_number_text);
      stepCircle = view.findViewById(R.id.step_number_background);
      prefix = view.findViewById(R.id.title_prefix);
      title = view.findViewById(R.id.title);
      subtitle = view.findViewById(R.id.sub_title);
    }
  }
}
