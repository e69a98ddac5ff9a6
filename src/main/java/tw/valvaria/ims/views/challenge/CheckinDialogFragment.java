/*
 * Builds the daily check-in dialog and applies its two actions to the shared CheckinStore.
 * onCreateDialog reads the store to draw a seven-day reward cycle, a check-in button and a 30-day
 * calendar, plus a make-up button when today is checked but yesterday is not. onCheckinClick
 * records today, updates streak, total and cycle position, and grants XP, a shield and milestone
 * bonuses. onMakeupClick plays a rewarded ad and passes the outcome to onMakeupRewardResult, which
 * backfills yesterday for fixed XP. Both store updates run inside synchronized (store), so a
 * second tap cannot run the read-then-write sequence at the same time.
 */
package tw.valvaria.ims.views.challenge;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import androidx.core.math.MathUtils;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import managers.AdManager;
import managers.CheckinMilestone;
import managers.CheckinStore;
import managers.ExperienceProgress;
import managers.ShieldStore;

import services.Analytics;

import theme.ThemeColors;
import theme.ThemeManager;

import tw.valvaria.ims.R;
import tw.valvaria.ims.models.CheckinReward;

/**
 * Dialog fragment with no fields; each handler receives the store, context and fragment it needs
 * from the lambdas created in onCreateDialog.
 */
public final class CheckinDialogFragment extends DialogFragment {

    /**
     * Returns the same RGB with alpha scaled by factor and clamped to 0..255; for example, an
     * opaque colour with factor 0.3 gets alpha (int) 76.5 = 76.
     */
    private int adjustAlpha(int color, float factor) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int newAlpha = (int) (a * factor);
        return Color.argb(MathUtils.clamp(newAlpha, 0, 255), r, g, b);
    }

    /**
     * Records today's check-in once and rewards it; if today is already checked, reward stays
     * null, so there is no toast and the dialog stays open.
     */
    private static void onCheckinClick(CheckinStore store, Context context, CheckinDialogFragment fragment,
            View view) {
        CheckinReward reward;
        // Holding the store's lock makes the is-checked test and the writes that follow one step,
        // so a double tap cannot grant two rewards.
        synchronized (store) {
            boolean checkedInToday = store.isCheckedInToday();
            reward = null;
            CheckinMilestone milestone = null;
            if (!checkedInToday) {
                String today = CheckinStore.formatDate(new Date());
                // Copies the stored list before adding today, so the store's own list is changed
                // only through saveCheckedDates.
                ArrayList dates = new ArrayList<>(store.checkedDates());
                dates.add(today);
                // Only the last 90 days of check-ins are kept.
                Calendar cutoffCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                cutoffCal.add(Calendar.DAY_OF_YEAR, -90);
                Date cutoffDate = cutoffCal.getTime();
                String cutoff = CheckinStore.formatDate(cutoffDate);
                ArrayList<String> recentDates = new ArrayList<>();
                for (Object date : dates) {
                    // Compares formatted date strings, so a date is kept when its text sorts at or
                    // after the cutoff's text.
                    if (((String) date).compareTo(cutoff) >= 0) {
                        recentDates.add((String) date);
                    }
                }
                store.saveCheckedDates(recentDates);
                Calendar yesterdayCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
                Date yesterdayDate = yesterdayCal.getTime();
                // The streak continues only if yesterday is in the trimmed list; for example, a
                // streak of 4 becomes 5, while a missed day resets it to 1.
                if (recentDates.contains(CheckinStore.formatDate(yesterdayDate))) {
                    store.prefs.edit().putInt("checkin_consecutive", store.prefs.getInt("checkin_consecutive", 0) + 1).apply();
                } else {
                    store.prefs.edit().putInt("checkin_consecutive", 1).apply();
                }
                store.prefs.edit().putInt("checkin_total", store.prefs.getInt("checkin_total", 0) + 1).apply();
                // The reward is chosen from the cycle day read before the position is written on
                // the next lines; day 7 then wraps the position back to 1.
                reward = CheckinReward.Companion.forCycleDay(store.cycleDay());
                int nextCycleDay = store.cycleDay() >= 7 ? 1 : store.cycleDay() + 1;
                store.prefs.edit().putInt("checkin_cyclePosition", nextCycleDay).apply();
                ExperienceProgress.Companion xpCompanion = ExperienceProgress.Companion;
                xpCompanion.getInstance(store.context).addXp(reward.getXpAmount(), "checkin");
                // Cycle days whose reward includes a shield add exactly one to flame_shieldCount.
                if (reward.getIncludesShield()) {
                    ShieldStore shieldStore = ShieldStore.Companion.getInstance(store.context);
                    shieldStore.prefs.edit().putInt("flame_shieldCount", shieldStore.shieldCount() + 1).apply();
                }
                // Read after the streak write above, so the event reports the updated streak.
                int consecutiveDays = store.prefs.getInt("checkin_consecutive", 0);
                int cycleDay = reward.getCycleDay();
                FirebaseAnalytics analytics = Analytics.firebase();
                Bundle bundle = new Bundle();
                bundle.putInt("consecutive_days", consecutiveDays);
                bundle.putInt("cycle_day", cycleDay);
                analytics.logEvent("checkin_completed", bundle);
                int total = store.prefs.getInt("checkin_total", 0);
                // Total grows by one per check-in, so each milestone matches exactly once: at the
                // 30th and at the 100th check-in.
                if (total == 30) {
                    milestone = CheckinMilestone.THIRTY_DAYS;
                } else if (total == 100) {
                    milestone = CheckinMilestone.HUNDRED_DAYS;
                }
                if (milestone != null) {
                    xpCompanion.getInstance(store.context).addXp(milestone.bonusXp, "checkin_milestone");
                }
            }
        }
        // The toast and dismiss run outside the lock, after all store writes have been issued.
        if (reward != null) {
            Toast.makeText(context,
                    fragment.getString(R.string.checkin_success) + " "
                    + fragment.getString(R.string.checkin_reward_xp, Integer.valueOf(reward.getXpAmount())), Toast.LENGTH_LONG).show();
            fragment.dismiss();
        }
    }

    /**
     * Disables the button first so repeated taps cannot start a second ad; every path later
     * re-enables it or dismisses the dialog.
     */
    private static void onMakeupClick(MaterialButton button, CheckinDialogFragment fragment, Context context,
            CheckinStore store, View view) {
        button.setEnabled(false);
        FragmentActivity activity = fragment.requireActivity();
        AdManager adManager = AdManager.Companion.getInstance(context);
        // Every ad outcome goes through this one callback: TRUE when a reward is earned, FALSE
        // when no ad is loaded or the ad is closed.
        Function1<Boolean, Unit> onResult = rewarded -> onMakeupRewardResult(store, context, fragment, button, rewarded);
        RewardedAd rewardedAd = adManager.rewardedAd;
        // With no loaded ad the result is FALSE at once, which only re-enables the button.
        if (rewardedAd == null) {
            onResult.invoke(Boolean.FALSE);
        } else {
            FirebaseAnalytics analytics = Analytics.firebase();
            Bundle bundle = new Bundle();
            bundle.putString("placement", "statistics");
            analytics.logEvent("rewarded_video_started", bundle);
            // Closing the ad loads the next one; without a reward the button is enabled again.
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    adManager.loadRewardedAd();
                    onResult.invoke(Boolean.FALSE);
                }
            });
            // The earned-reward listener passes TRUE; the dismissal callback set above passes
            // FALSE on close.
            rewardedAd.show(activity, rewardItem -> onResult.invoke(Boolean.TRUE));
            // Clears the manager's reference right after showing, so the same ad instance is not
            // shown twice.
            adManager.rewardedAd = null;
        }
    }

    /**
     * Returns Unit because it is the body of a Kotlin Function1 used as the ad result callback.
     */
    private static Unit onMakeupRewardResult(CheckinStore store, Context context,
            CheckinDialogFragment fragment, MaterialButton button, boolean rewarded) {
        if (rewarded) {
            CheckinReward reward;
            // Under the store lock, re-checks yesterday so two reward results cannot both add it.
            synchronized (store) {
                Calendar yesterdayCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
                Date yesterdayDate = yesterdayCal.getTime();
                String yesterdayStr = CheckinStore.formatDate(yesterdayDate);
                boolean alreadyCheckedIn = store.checkedDates().contains(yesterdayStr);
                reward = null;
                // Adds yesterday, raises the streak by one and grants a fixed 50 XP reward; unlike
                // the daily check-in it leaves checkin_total, the cycle position and the 90-day
                // trim untouched.
                if (!alreadyCheckedIn) {
                    ArrayList dates = new ArrayList<>(store.checkedDates());
                    dates.add(yesterdayStr);
                    store.saveCheckedDates(dates);
                    store.prefs.edit().putInt("checkin_consecutive", store.prefs.getInt("checkin_consecutive", 0) + 1).apply();
                    reward = new CheckinReward(50, false, 0);
                    ExperienceProgress.Companion.getInstance(store.context).addXp(reward.getXpAmount(), "checkin_makeup");
                    Analytics.firebase().logEvent("checkin_makeup", null);
                }
            }
            if (reward != null) {
                Toast.makeText(context,
                        fragment.getString(R.string.checkin_success) + " "
                        + fragment.getString(R.string.checkin_reward_xp, Integer.valueOf(reward.getXpAmount())), Toast.LENGTH_LONG).show();
            }
            // A rewarded result always dismisses the dialog, even when yesterday had been filled
            // in already and no toast is shown.
            fragment.dismiss();
        } else {
            // No reward: the button becomes usable again so the user can retry.
            button.setEnabled(true);
        }
        return Unit.INSTANCE;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = requireContext();
        // Falls back to ThemeColors.DEFAULT when the theme flow holds no value yet.
        ThemeColors theme = ThemeManager.currentTheme.getValue();
        if (theme == null) theme = ThemeColors.DEFAULT;
        float density = getResources().getDisplayMetrics().density;

        CheckinStore store = CheckinStore.Companion.getInstance(ctx);
        Dialog dialog = new Dialog(ctx);
        dialog.setCancelable(true);

        // The content sits in a ScrollView so the dialog can still be scrolled on screens shorter
        // than it.
        ScrollView scrollView = new ScrollView(ctx);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (24 * density);
        root.setPadding(padding, padding, padding, padding);
        // The card colour and rounded corners are drawn by this background; the window itself is
        // made transparent at the end so the corners show.
        GradientDrawable rootBg = new GradientDrawable();
        rootBg.setCornerRadius(20.0F * density);
        rootBg.setColor(theme.getCardColor());
        root.setBackground(rootBg);

        TextView title = new TextView(ctx);
        title.setText(getString(R.string.checkin_title));
        title.setTextSize(22f);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setTextColor(theme.getTitleColor());
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.bottomMargin = (int) (8 * density);
        title.setLayoutParams(titleLp);
        root.addView(title);

        TextView subtitle = new TextView(ctx);
        // The subtitle shows the stored streak as the format argument of checkin_subtitle.
        subtitle.setText(getString(R.string.checkin_subtitle, Integer.valueOf(store.prefs.getInt("checkin_consecutive", 0))));
        subtitle.setTextSize(14f);
        subtitle.setTextColor(theme.getTextColor());
        subtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.bottomMargin = (int) (20 * density);
        subtitle.setLayoutParams(subLp);
        root.addView(subtitle);

        LinearLayout cycleRow = new LinearLayout(ctx);
        cycleRow.setOrientation(LinearLayout.HORIZONTAL);
        cycleRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cycleRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cycleRowLp.bottomMargin = (int) (20 * density);
        cycleRow.setLayoutParams(cycleRowLp);

        // Days before cycleDay count as done, cycleDay is current and later days are pending; for
        // example, with cycleDay 3, days 1–2 get the active colour, day 3 the accent colour and
        // days 4–7 a faint outline.
        int cycleDay = store.cycleDay();
        List<CheckinReward> cycleRewards = CheckinReward.Companion.getAllCycleRewards();
        for (int i = 1; i <= 7; i++) {
            // Reads index i - 1, so getAllCycleRewards must hold at least seven entries, the first
            // being day 1.
            CheckinReward day = cycleRewards.get(i - 1);
            boolean isCompleted = i < cycleDay;
            boolean isCurrent = i == cycleDay;

            LinearLayout dayCol = new LinearLayout(ctx);
            dayCol.setOrientation(LinearLayout.VERTICAL);
            dayCol.setGravity(Gravity.CENTER);
            // Zero width with weight 1 gives each of the seven columns an equal share of the row.
            dayCol.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView dayLabel = new TextView(ctx);
            dayLabel.setText(String.valueOf(i));
            dayLabel.setTextSize(14f);
            dayLabel.setGravity(Gravity.CENTER);
            dayLabel.setTypeface(dayLabel.getTypeface(), Typeface.BOLD);
            int dotSize = (int) (36 * density);
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(dotSize, dotSize);
            dayLabel.setLayoutParams(labelLp);
            GradientDrawable dayBg = new GradientDrawable();
            dayBg.setShape(GradientDrawable.OVAL);
            if (isCompleted) {
                dayBg.setColor(theme.getActiveColor());
            } else if (isCurrent) {
                dayBg.setColor(theme.getAccentColor());
            } else {
                dayBg.setColor(Color.TRANSPARENT);
                dayBg.setStroke((int) (2 * density), adjustAlpha(theme.getTextColor(), 0.3f));
            }
            dayLabel.setBackground(dayBg);
            // Filled circles use white text; outlined pending days use the theme text colour.
            dayLabel.setTextColor(isCompleted || isCurrent ? Color.WHITE : theme.getTextColor());
            dayCol.addView(dayLabel);

            TextView xpLabel = new TextView(ctx);
            xpLabel.setText("+" + day.getXpAmount());
            xpLabel.setTextSize(9f);
            xpLabel.setGravity(Gravity.CENTER);
            xpLabel.setTextColor(theme.getTextColor());
            LinearLayout.LayoutParams xpLabelLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            xpLabelLp.topMargin = (int) (4 * density);
            xpLabel.setLayoutParams(xpLabelLp);
            dayCol.addView(xpLabel);

            // The small shield icon appears only under days whose reward includes a shield.
            if (day.getIncludesShield()) {
                ImageView shieldIcon = new ImageView(ctx);
                shieldIcon.setImageResource(R.drawable.ic_shield);
                shieldIcon.setColorFilter(theme.getAccentColor());
                int shieldSize = (int) (12 * density);
                LinearLayout.LayoutParams shieldLp = new LinearLayout.LayoutParams(shieldSize, shieldSize);
                shieldLp.gravity = Gravity.CENTER_HORIZONTAL;
                shieldIcon.setLayoutParams(shieldLp);
                dayCol.addView(shieldIcon);
            }

            cycleRow.addView(dayCol);
        }
        root.addView(cycleRow);

        MaterialButton checkinBtn = new MaterialButton(ctx, null);
        LinearLayout.LayoutParams checkinBtnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (52 * density));
        checkinBtn.setLayoutParams(checkinBtnLp);
        checkinBtn.setCornerRadius((int) (12 * density));
        checkinBtn.setTextSize(18f);
        checkinBtn.setTypeface(checkinBtn.getTypeface(), Typeface.BOLD);
        checkinBtn.setAllCaps(false);

        // Already checked in: the button is greyed out and disabled, though its click listener is
        // still attached below.
        if (store.isCheckedInToday()) {
            checkinBtn.setText(getString(R.string.checkin_done));
            checkinBtn.setBackgroundColor(adjustAlpha(theme.getTextColor(), 0.3f));
            checkinBtn.setTextColor(theme.getTextColor());
            checkinBtn.setEnabled(false);
        } else {
            checkinBtn.setText(getString(R.string.checkin_btn));
            checkinBtn.setBackgroundColor(theme.getAccentColor());
            checkinBtn.setTextColor(Color.WHITE);
        }

        // The handler captures store, ctx and this fragment; clicks on a disabled button do not
        // reach it.
        checkinBtn.setOnClickListener(v -> onCheckinClick(store, ctx, this, v));
        root.addView(checkinBtn);

        TextView calTitle = new TextView(ctx);
        calTitle.setText(getString(R.string.calendar_title));
        calTitle.setTextSize(16f);
        calTitle.setTypeface(calTitle.getTypeface(), Typeface.BOLD);
        calTitle.setTextColor(theme.getTitleColor());
        LinearLayout.LayoutParams calTitleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        calTitleLp.topMargin = (int) (20 * density);
        calTitleLp.bottomMargin = (int) (8 * density);
        calTitle.setLayoutParams(calTitleLp);
        root.addView(calTitle);

        // Check-in state of the last 30 days, newest first.
        List<String> checkedDates = store.checkedDates();
        // LinkedHashMap keeps insertion order, which here is today first and then back one day per
        // step.
        Map<String, Boolean> daysMap = new LinkedHashMap<>();
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        for (int i = 0; i < 30; i++) {
            Date currentDate = cal.getTime();
            String dateStr = CheckinStore.formatDate(currentDate);
            boolean checked = checkedDates.contains(dateStr);
            daysMap.put(dateStr, checked);
            cal.add(Calendar.DAY_OF_YEAR, -1);
        }
        List<String> sortedDays = new ArrayList<>(daysMap.keySet());
        // Reversing puts the oldest day first, so the 7-column grid reads left to right in date
        // order: 30 cells fill four full rows and two cells of a fifth.
        Collections.reverse(sortedDays);

        GridLayout grid = new GridLayout(ctx);
        grid.setColumnCount(7);
        grid.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int cellSize = (int) (28 * density);
        int cellMargin = (int) (3 * density);

        for (String dateStr : sortedDays) {
            // Falls back to false if a key has no value; every key came from the loop above with a
            // non-null value.
            boolean checked = daysMap.get(dateStr) != null ? daysMap.get(dateStr) : false;
            TextView cell = new TextView(ctx);
            GridLayout.LayoutParams gl = new GridLayout.LayoutParams();
            gl.width = cellSize;
            gl.height = cellSize;
            gl.setMargins(cellMargin, cellMargin, cellMargin, cellMargin);
            cell.setLayoutParams(gl);
            cell.setGravity(Gravity.CENTER);

            GradientDrawable cellBg = new GradientDrawable();
            cellBg.setShape(GradientDrawable.OVAL);
            if (checked) {
                cellBg.setColor(theme.getAccentColor());
            } else {
                // Unchecked days get the text colour at 15% alpha, a faint dot behind the empty
                // cell.
                cellBg.setColor(adjustAlpha(theme.getTextColor(), 0.15f));
            }
            cell.setBackground(cellBg);

            if (checked) {
                Drawable checkmark = ContextCompat.getDrawable(ctx, R.drawable.ic_checked);
                if (checkmark != null) {
                    // mutate gives this cell its own drawable state, so the white tint is not
                    // shared with other users of the same resource.
                    checkmark = checkmark.mutate();
                }
                if (checkmark != null) {
                    int cmSize = (int) (10 * density);
                    // setCompoundDrawablesRelative uses the drawable's existing bounds, so they
                    // must be set here or the checkmark would not show at the intended size.
                    checkmark.setBounds(0, 0, cmSize, cmSize);
                }
                if (checkmark != null) {
                    DrawableCompat.setTint(checkmark, Color.WHITE);
                }
                // With the checkmark as the start drawable and centred gravity, it sits inside the
                // accent circle.
                cell.setCompoundDrawablesRelative(checkmark, null, null, null);
            }

            grid.addView(cell);
        }
        root.addView(grid);

        // Yesterday can be made up only after today's check-in.
        boolean canMakeUp = false;
        // The make-up offer requires today's check-in and yesterday missing from the stored dates.
        if (store.isCheckedInToday()) {
            Calendar yesterdayCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
            yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
            Date yesterdayDate = yesterdayCal.getTime();
            String yesterdayStr = CheckinStore.formatDate(yesterdayDate);
            if (!store.checkedDates().contains(yesterdayStr)) {
                canMakeUp = true;
            }
        }

        if (canMakeUp) {
            // Loads the rewarded ad that the button shows.
            AdManager.Companion.getInstance(ctx);
            MaterialButton makeUpBtn = new MaterialButton(ctx, null);
            LinearLayout.LayoutParams makeUpLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            makeUpLp.topMargin = (int) (16 * density);
            makeUpBtn.setLayoutParams(makeUpLp);
            makeUpBtn.setText(getString(R.string.checkin_make_up_btn));
            makeUpBtn.setTextSize(14f);
            makeUpBtn.setAllCaps(false);
            makeUpBtn.setBackgroundColor(Color.TRANSPARENT);
            makeUpBtn.setTextColor(theme.getAccentColor());

            Drawable playIcon = ContextCompat.getDrawable(ctx, android.R.drawable.ic_media_play);
            // The play icon, tinted with the accent colour, marks that this button shows a video
            // ad.
            makeUpBtn.setIcon(playIcon);
            makeUpBtn.setIconTint(ColorStateList.valueOf(theme.getAccentColor()));
            makeUpBtn.setIconGravity(MaterialButton.ICON_GRAVITY_START);

            // The button is passed in so the ad handlers can disable and re-enable it.
            makeUpBtn.setOnClickListener(v -> onMakeupClick(makeUpBtn, this, ctx, store, v));
            root.addView(makeUpBtn);
        }

        scrollView.addView(root);
        dialog.setContentView(scrollView);

        Window window = dialog.getWindow();
        if (window != null) {
            // Fixes the dialog at 320dp wide, with height following the content.
            window.setLayout((int) (320 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // A transparent window background leaves only the rounded card drawn by rootBg
            // visible.
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }

        return dialog;
    }
}
