/*
 * Builds the exam-preparation screen in code: a heading, one button per exam system, a five-column
 * grid of grade cells for the selected system, and a detail card for the selected grade with a
 * button that starts practice. State lives in selectedSystem and selectedLevel. Picking a system
 * clears the level and card and rebuilds the whole view through onCreateView. Picking a grade
 * rebuilds only the grid and replaces the card. contentLayout, gradeGridLayout and detailCard hold
 * the views those later updates change, so onCreateView must run before any click handler touches
 * them.
 */
package tw.valvaria.ims.views.practice;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.card.MaterialCardView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.Iterator;

import kotlin.text.StringsKt;
import services.Analytics;
import services.StorageHolder;
import theme.ThemeColors;
import theme.ThemeManager;
import tw.valvaria.ims.R;
import tw.valvaria.ims.models.ExamLevel;
import tw.valvaria.ims.models.ExamSystem;

public final class ExamPrepFragment extends Fragment {

    /**
     * Decides which system button is highlighted and which levels the grid lists. It keeps its
     * value across the rebuild after a system click, because the same fragment instance runs
     * onCreateView again.
     */
    private ExamSystem selectedSystem = ExamSystem.CENTRAL_CONSERVATORY;
    /**
     * Null until a grade cell is tapped, and reset to null whenever the system changes. Cells
     * compare grade numbers only, so clearing it on a system switch stops the same number from
     * staying highlighted in the new system.
     */
    private ExamLevel selectedLevel;

    private LinearLayout contentLayout;
    private GridLayout gradeGridLayout;
    /**
     * Null while no detail card is shown; showDetailCard and onSystemClicked remove the old card
     * first, so at most one is attached to contentLayout.
     */
    private MaterialCardView detailCard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        Context context = requireContext();
        android.content.res.Resources resources = getResources();
        ThemeColors theme = ThemeManager.currentTheme.getValue();
        if (theme == null) {
            theme = ThemeColors.DEFAULT;
        }
        // Converts dp values to pixels in dp(): for example, 16 dp at density 2.625 gives 42 px.
        float density = resources.getDisplayMetrics().density;
        StorageHolder.INSTANCE.init(context);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setBackgroundColor(theme.background);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setPadding(dp(16, density), dp(16, density), dp(16, density), dp(16, density));
        this.contentLayout = layout;

        TextView heading = new TextView(context);
        heading.setText(getString(R.string.exam_prep_title));
        heading.setTextSize(22.0f);
        heading.setTypeface(heading.getTypeface(), Typeface.BOLD);
        heading.setTextColor(theme.textPrimary);
        heading.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.contentLayout.addView(heading);
        this.contentLayout.addView(buildSystemPicker(theme, density));
        GridLayout gridLayout = new GridLayout(context);
        gridLayout.setColumnCount(5);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridParams.topMargin = dp(16, density);
        gridLayout.setLayoutParams(gridParams);
        this.gradeGridLayout = gridLayout;
        this.contentLayout.addView(gridLayout);
        // Grades are built as unlocked here, so a tap on a cell selects that grade and shows its
        // detail card.
        refreshGradeGrid(theme, density, true);
        // The ScrollView holds a single child, contentLayout, and the detail card is later
        // appended to it below the grid.
        scrollView.addView(this.contentLayout);
        return scrollView;
    }

    private final LinearLayout buildSystemPicker(ThemeColors theme, float density) {
        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dp(16, density);
        row.setLayoutParams(rowParams);
        // Buttons follow the order of the ExamSystem entries. ABRSM gets the ABRSM label and every
        // other system gets the central-conservatory label.
        Iterator<ExamSystem> it = ExamSystem.getEntries().iterator();
        while (it.hasNext()) {
            ExamSystem system = it.next();
            Button button = new Button(requireContext());
            int labelRes = system == ExamSystem.ABRSM ? R.string.exam_system_abrsm : R.string.exam_system_central;
            button.setText(getString(labelRes));
            button.setAllCaps(false);
            button.setTextSize(14.0f);
            // Zero width with weight 1 splits the row equally among the buttons.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48, density), 1.0f);
            // Central conservatory gets a 6 dp end margin and ABRSM a 6 dp start margin, so two
            // adjacent buttons are 12 dp apart.
            params.setMarginEnd(system == ExamSystem.CENTRAL_CONSERVATORY ? dp(6, density) : 0);
            params.setMarginStart(system == ExamSystem.ABRSM ? dp(6, density) : 0);
            button.setLayoutParams(params);
            boolean isSelected = system == this.selectedSystem;
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(12.0f * density);
            background.setColor(isSelected ? theme.primary : theme.surface);
            button.setBackground(background);
            // White text on the primary-coloured selected button.
            button.setTextColor(isSelected ? Color.WHITE : theme.textPrimary);
            button.setOnClickListener(view -> onSystemClicked(this, system, view));
            row.addView(button);
        }
        return row;
    }

    /**
     * Switching systems resets the level, drops the detail card, empties the current ScrollView
     * and runs onCreateView again, which reads the new selectedSystem to highlight its button and
     * list its levels. If the fragment's view is missing or is not a ScrollView, it returns early:
     * the state has changed but the screen is not rebuilt.
     */
    private static final void onSystemClicked(ExamPrepFragment fragment, ExamSystem system, View it) {
        fragment.selectedSystem = system;
        fragment.selectedLevel = null;
        MaterialCardView materialCardView = fragment.detailCard;
        if (materialCardView != null) {
            fragment.contentLayout.removeView(materialCardView);
            fragment.detailCard = null;
        }
        // Rebuild the whole screen for the newly selected exam system
        View view = fragment.getView();

        // getView returns the ScrollView made by onCreateView; it is null before the view exists
        // and after it is destroyed.
        ScrollView scrollView = (ScrollView) (view instanceof ScrollView ? view : null);
        if (scrollView == null) {
            return;
        }
        scrollView.removeAllViews();
        LayoutInflater layoutInflater = fragment.getLayoutInflater();
        // onCreateView replaces contentLayout and gradeGridLayout with new views. The old card is
        // therefore removed above, while contentLayout still points at the layout that holds it.
        View onCreateView = fragment.onCreateView(layoutInflater, scrollView, null);
        if (onCreateView != null) {
            scrollView.addView(onCreateView);
        }
    }

    /**
     * Clears the grid and refills it with the levels of selectedSystem. Cell positions come from
     * the loop index, not from the grade value. isPremium decides whether a lock icon is drawn and
     * what a tap does.
     */
    private final void refreshGradeGrid(ThemeColors theme, float density, boolean isPremium) {
        this.gradeGridLayout.removeAllViews();
        int index = 0;
        for (ExamLevel level : ExamLevel.Companion.levels(this.selectedSystem)) {
            int i = index + 1;
            LinearLayout cell = new LinearLayout(requireContext());
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(dp(4, density), dp(8, density), dp(4, density), dp(8, density));
            // A cell is highlighted when its grade equals the grade of the selected level.
            boolean isSelected = this.selectedLevel != null && this.selectedLevel.getGrade() == level.getGrade();
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(10.0f * density);
            background.setColor(isSelected ? theme.primary : theme.surface);
            cell.setBackground(background);
            cell.setOnClickListener(v -> refreshGradeGrid$lambda$4$lambda$2(isPremium, this, level, theme, density, v));
            // Locked grades get a lock icon above the grade number
            if (!isPremium) {
                ImageView lockIcon = new ImageView(requireContext());
                lockIcon.setImageResource(R.drawable.ic_lock);
                lockIcon.setColorFilter(-6381922);
                // The icon is 14 dp square, and the cast truncates just as dp does.
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int) (14 * lockIcon.getResources().getDisplayMetrics().density), (int) (14 * lockIcon.getResources().getDisplayMetrics().density));
                iconParams.gravity = 1;
                lockIcon.setLayoutParams(iconParams);
                cell.addView(lockIcon);
            }
            boolean isSelectedGrade = this.selectedLevel != null && this.selectedLevel.getGrade() == level.getGrade();
            TextView gradeNumber = new TextView(requireContext());
            gradeNumber.setText(String.valueOf(level.getGrade()));
            gradeNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
            gradeNumber.setTypeface(gradeNumber.getTypeface(), Typeface.BOLD);
            // A selected cell has a primary-coloured background, so its number is drawn white.
            gradeNumber.setTextColor(isSelectedGrade ? Color.WHITE : theme.textPrimary);
            gradeNumber.setGravity(Gravity.CENTER);
            cell.addView(gradeNumber);
            GridLayout.LayoutParams cellParams = new GridLayout.LayoutParams();
            // Five cells per row: index 7 lands in column 7 % 5 = 2 of row 7 / 5 = 1. Width 0 with
            // column weight 1 gives every column the same width.
            cellParams.columnSpec = GridLayout.spec(index % 5, 1.0f);
            cellParams.rowSpec = GridLayout.spec(index / 5);
            cellParams.width = 0;
            cellParams.height = dp(60, density);
            cellParams.setMargins(dp(4, density), dp(4, density), dp(4, density), dp(4, density));
            this.gradeGridLayout.addView(cell, cellParams);
            index = i;
        }
    }

    /**
     * When z is true, the tap stores the level, redraws the grid so the new cell is highlighted,
     * and then replaces the detail card. Otherwise it only logs a paywall_shown event with
     * exam_prep as the trigger reason.
     */
    private static final void refreshGradeGrid$lambda$4$lambda$2(boolean z, ExamPrepFragment fragment, ExamLevel level, ThemeColors theme, float density, View it) {
        if (z) {
            fragment.selectedLevel = level;
            fragment.refreshGradeGrid(theme, density, z);
            fragment.showDetailCard(level, theme, density);
        } else {
            FirebaseAnalytics analytics = Analytics.firebase();
            Bundle bundle = new Bundle();
            bundle.putString("trigger_reason", "exam_prep");
            analytics.logEvent("paywall_shown", bundle);
        }
    }

    /**
     * Removes any earlier card before building the new one, so repeated grade taps leave one card
     * at the bottom of contentLayout. The card shows the grade heading, the range split from
     * rangeDescription, the required correct count, and a start button bound to this level.
     */
    private final void showDetailCard(ExamLevel level, ThemeColors theme, float density) {
        MaterialCardView materialCardView = this.detailCard;
        if (materialCardView != null) {
            this.contentLayout.removeView(materialCardView);
        }
        MaterialCardView card = new MaterialCardView(requireContext(), null);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dp(16, density);
        card.setLayoutParams(cardParams);
        card.setRadius(12.0f * density);
        card.setCardElevation(0.0f);
        card.setStrokeWidth(0);
        card.setCardBackgroundColor(theme.surface);
        LinearLayout detailLayout = new LinearLayout(requireContext());
        detailLayout.setOrientation(LinearLayout.VERTICAL);
        detailLayout.setPadding(dp(16, density), dp(16, density), dp(16, density), dp(16, density));
        TextView trackHeading = new TextView(requireContext());
        String string2 = getString(R.string.exam_track_heading);
        trackHeading.setText(String.format(string2, Arrays.copyOf(new Object[]{Integer.valueOf(level.getGrade())}, 1)));
        trackHeading.setTextSize(18.0f);
        trackHeading.setTypeface(trackHeading.getTypeface(), Typeface.BOLD);
        trackHeading.setTextColor(theme.textPrimary);
        detailLayout.addView(trackHeading);
        TextView rangeText = new TextView(requireContext());
        String string3 = getString(R.string.exam_track_end_limit);
        // The result of split is read at indices 0 and 1, so it must hold at least two
        // elements to fill both placeholders.
        rangeText.setText(String.format(string3, Arrays.copyOf(new Object[]{StringsKt.split(level.rangeDescription(), new String[]{" - "}, false, 0).get(0), StringsKt.split(level.rangeDescription(), new String[]{" - "}, false, 0).get(1)}, 2)));
        rangeText.setTextColor(theme.textPrimary);
        rangeText.setTextSize(14.0f);
        LinearLayout.LayoutParams rangeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rangeParams.topMargin = dp(8, density);
        rangeText.setLayoutParams(rangeParams);
        detailLayout.addView(rangeText);
        TextView pointsText = new TextView(requireContext());
        String string4 = getString(R.string.exam_track_points);
        pointsText.setText(String.format(string4, Arrays.copyOf(new Object[]{Integer.valueOf(level.getRequiredCorrect())}, 1)));
        pointsText.setTextColor(theme.textPrimary);
        pointsText.setTextSize(14.0f);
        LinearLayout.LayoutParams pointsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pointsParams.topMargin = dp(4, density);
        pointsText.setLayoutParams(pointsParams);
        detailLayout.addView(pointsText);
        Button startButton = new Button(requireContext());
        startButton.setText(getString(R.string.exam_start_practice));
        startButton.setAllCaps(false);
        startButton.setTextSize(16.0f);
        startButton.setTextColor(Color.WHITE);
        GradientDrawable buttonBg = new GradientDrawable();
        buttonBg.setCornerRadius(12.0f * density);
        buttonBg.setColor(theme.primary);
        startButton.setBackground(buttonBg);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48, density));
        buttonParams.topMargin = dp(16, density);
        startButton.setLayoutParams(buttonParams);
        // The listener captures this level, so a later grade tap must build a new card rather than
        // reuse this button.
        startButton.setOnClickListener(v -> onStartClicked(this, level, v));
        detailLayout.addView(startButton);
        card.addView(detailLayout);
        this.detailCard = card;
        this.contentLayout.addView(card);
    }

    private static final void onStartClicked(ExamPrepFragment fragment, ExamLevel level, View it) {
        fragment.startExamPractice(level);
    }

    /**
     * The system is passed by its enum name, which ExamSystem.valueOf can turn back into the
     * constant; the grade is passed as an int.
     */
    private final void startExamPractice(ExamLevel level) {
        Bundle args = new Bundle();
        args.putString("examSystem", level.getSystem().name());
        args.putInt("examGrade", level.getGrade());
        NavHostFragment.findNavController(this).navigate(R.id.examPracticeFragment, args, null);
    }

    /**
     * Truncates toward zero: 6 dp at density 2.625 is 15.75 and becomes 15 px.
     */
    private final int dp(int value, float density) {
        return (int) (value * density);
    }
}
