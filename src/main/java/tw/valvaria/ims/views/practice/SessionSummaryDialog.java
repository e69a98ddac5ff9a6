/*
 * Shows an end-of-session summary with the correct and error counts, accuracy and elapsed time,
 * and logs the same figures to analytics when its view is built. Callers create it through
 * Companion.newInstance, which stores the three values in the fragment arguments. onCreateView
 * reads them back and works out accuracy and an m:ss duration. It then builds a vertical layout: a
 * title, a four-column stats row made by statItem, and a Done button that dismisses the dialog.
 */
package tw.valvaria.ims.views.practice;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;

import services.Analytics;
import theme.ThemeColors;
import theme.ThemeManager;
import tw.valvaria.ims.R;

public final class SessionSummaryDialog extends DialogFragment {

    /**
     * The single factory instance, reached as SessionSummaryDialog.Companion; its private
     * constructor stops any other instance being made.
     */
    public static final Companion Companion = new Companion();
    /**
     * Argument keys shared by newInstance and onCreateView; if a key is changed on one side only,
     * the dialog reads 0 for that value.
     */
    private static final String ARG_CORRECT = "correct";
    private static final String ARG_ERRORS = "errors";
    private static final String ARG_DURATION_MS = "duration_ms";

    public static final class Companion {
        private Companion() {
        }

        /**
         * The values go into the arguments Bundle rather than into fields, so they are restored
         * when the system recreates the fragment.
         */
        public final SessionSummaryDialog newInstance(int correct, int errors, long durationMs) {
            SessionSummaryDialog dialog = new SessionSummaryDialog();
            Bundle args = new Bundle();
            args.putInt(SessionSummaryDialog.ARG_CORRECT, correct);
            args.putInt(SessionSummaryDialog.ARG_ERRORS, errors);
            args.putLong(SessionSummaryDialog.ARG_DURATION_MS, durationMs);
            dialog.setArguments(args);
            return dialog;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Missing arguments or keys default to 0, which shows 0 counts, 0% accuracy and 0:00.
        int correct = arguments != null ? arguments.getInt(ARG_CORRECT, 0) : 0;
        int errors = arguments != null ? arguments.getInt(ARG_ERRORS, 0) : 0;
        long durationMs = arguments != null ? arguments.getLong(ARG_DURATION_MS, 0L) : 0L;

        // Example: 2 correct and 1 error give 3 questions and 66.67 percent, truncated to 66. With
        // no questions, accuracy is 0 and the division is skipped.
        int totalQuestions = correct + errors;
        // Whole-number percentage of correct answers
        int accuracy = totalQuestions > 0 ? (int) ((double) correct / totalQuestions * 100) : 0;
        // Integer division drops the milliseconds: 125400 ms gives 125 s, shown as 2:05 because
        // seconds are zero-padded to two digits.
        long durationSeconds = durationMs / 1000;
        long minutes = durationSeconds / 60;
        long seconds = durationSeconds % 60;
        String durationFormatted = String.format("%d:%02d", Arrays.copyOf(new Object[]{Long.valueOf(minutes), Long.valueOf(seconds)}, 2));
        ThemeColors theme = ThemeManager.currentTheme.getValue();
        if (theme == null) {
            theme = ThemeColors.DEFAULT;
        }

        // Turning the truncated accuracy into a ratio and rounding it back gives the same whole
        // number, so the logged value matches the one shown, e.g. 66 becomes 0.66 and then 66.
        double accuracyRatio = accuracy / 100.0;
        FirebaseAnalytics analytics = Analytics.firebase();
        Bundle eventParams = new Bundle();
        eventParams.putInt("correct", correct);
        eventParams.putInt("errors", errors);
        eventParams.putInt("accuracy", (int) Math.round(accuracyRatio * 100));
        eventParams.putInt("duration_seconds", (int) durationSeconds);
        // Logged each time onCreateView runs, including whenever the view is recreated.
        analytics.logEvent("session_summary_shown", eventParams);

        LinearLayout container = new LinearLayout(requireContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setBackgroundColor(theme.background);
        container.setPadding(dp(24), dp(28), dp(24), dp(24));

        TextView header = new TextView(requireContext());
        header.setText(getString(R.string.exam_summary_title));
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
        header.setTypeface(null, Typeface.BOLD);
        header.setTextColor(theme.textPrimary);
        header.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams headerParams = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.bottomMargin = dp(24);
        container.addView(header, headerParams);

        LinearLayout statsRow = new LinearLayout(requireContext());
        statsRow.setOrientation(LinearLayout.HORIZONTAL);
        statsRow.setGravity(Gravity.CENTER);
        // Each stat value gets its own colour, while all four labels share textSecondary.
        statsRow.addView(statItem(String.valueOf(correct), getString(R.string.exam_summary_correct), theme.success, theme));
        statsRow.addView(statItem(String.valueOf(errors), getString(R.string.exam_summary_errors), theme.error, theme));
        statsRow.addView(statItem(accuracy + "%", getString(R.string.exam_summary_accuracy), theme.primary, theme));
        statsRow.addView(statItem(durationFormatted, getString(R.string.exam_summary_duration), theme.textSecondary, theme));
        LinearLayout.LayoutParams statsRowParams = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statsRowParams.bottomMargin = dp(32);
        container.addView(statsRow, statsRowParams);

        MaterialButton button = new MaterialButton(requireContext(), null);
        button.setText(getString(R.string.exam_summary_done));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(theme.primary);
        button.setCornerRadius(dp(12));
        // The only way out through this layout is dismissing the dialog; no result is passed back.
        button.setOnClickListener(v -> onDoneClicked(this, v));
        container.addView(button, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        return container;
    }

    private static final void onDoneClicked(SessionSummaryDialog dialog, View it) {
        dialog.dismiss();
    }

    /**
     * Builds one stat column: a bold 24 sp value above a 12 sp label, both centred. Width 0 with
     * weight 1 gives the four columns equal shares of the row.
     */
    private final View statItem(String value, String label, int valueColor, ThemeColors theme) {
        LinearLayout col = new LinearLayout(requireContext());
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);

        TextView valueTv = new TextView(requireContext());
        valueTv.setText(value);
        valueTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
        valueTv.setTypeface(null, Typeface.BOLD);
        valueTv.setTextColor(valueColor);
        valueTv.setGravity(Gravity.CENTER);

        TextView labelTv = new TextView(requireContext());
        labelTv.setText(label);
        labelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        labelTv.setTextColor(theme.textSecondary);
        labelTv.setGravity(Gravity.CENTER);

        col.addView(valueTv);
        col.addView(labelTv);
        col.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        return col;
    }

    /**
     * The value is scaled by screen density and then truncated to int.
     */
    private final int dp(int value) {
        // Example: at density 2.625, dp(28) is 73.5 and becomes 73 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The returned params are new on each call, so callers can set margins on them before adding a
     * view.
     */
    private final LinearLayout.LayoutParams createLayoutParams(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }
}
