/*
 * Builds a note mastery screen entirely in code: a title, a treble/bass tab row, a colour legend,
 * a hidden insufficient-data notice and a scrolling seven-column grid of note cells. onCreateView
 * creates the views and stores them in fields. onViewCreated then gets the view model and observes
 * its notes, insufficient and clef LiveData plus the global theme, so each emission rebuilds the
 * grid, toggles the notice or restyles the tabs. Tab clicks write the clef into the view model and
 * call reload, and theme changes restyle the views and also call reload. Tapping a cell opens a
 * dialog with that note's attempt statistics.
 */
package tw.valvaria.ims.views.statistics;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import services.Analytics;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import mastery.MasteryCell;
import mastery.MasteryLevel;
import mastery.MasteryMapViewModel;

import theme.ThemeColors;
import theme.ThemeManager;

import tw.valvaria.ims.R;
import tw.valvaria.ims.models.ClefType;
import tw.valvaria.ims.services.WeakNoteService.WeakNote;

/**
 * The view fields are filled in onCreateView, which the fragment lifecycle runs before
 * onViewCreated registers any observer, so observers and click listeners find them set.
 */
public final class MasteryMapFragment extends Fragment {

    /**
     * Assigned in onViewCreated; every later read checks for null and throws a named
     * uninitialized-property exception instead of a bare NullPointerException.
     */
    private MasteryMapViewModel viewModel;
    /**
     * These view references are set only in onCreateView and are replaced each time the view is
     * recreated, so they always point at the current view tree.
     */
    private LinearLayout rootLayout;
    private GridLayout gridLayout;
    private TextView insufficientView;
    private TextView btnTreble;
    private TextView btnBass;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Throws at once if the framework passes a null view.
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // A provider scoped to this fragment returns the same view model instance for as long as
        // the fragment's scope lives, so clef and notes survive view recreation.
        ViewModelProvider provider = new ViewModelProvider(this);
        MasteryMapViewModel created = provider.get(MasteryMapViewModel.class);
        this.viewModel = created;
        // Binding to the view lifecycle owner stops delivery when the view is destroyed and avoids
        // stacking duplicate observers when the view is recreated.
        created.notes.observe(getViewLifecycleOwner(), list -> onNotesChanged(this, list));
        MasteryMapViewModel masteryMapViewModel2 = this.viewModel;
        if (masteryMapViewModel2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            masteryMapViewModel2 = null;
        }
        masteryMapViewModel2.insufficient.observe(getViewLifecycleOwner(), insufficient -> onInsufficientChanged(this, insufficient));
        MasteryMapViewModel masteryMapViewModel3 = this.viewModel;
        if (masteryMapViewModel3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            masteryMapViewModel3 = null;
        }
        masteryMapViewModel3.clef.observe(getViewLifecycleOwner(), clef -> onClefChanged(this, clef));
        // currentTheme is shared app-wide, so any theme change anywhere restyles this screen and
        // triggers a reload through applyTheme.
        ThemeManager.currentTheme.observe(getViewLifecycleOwner(), colors -> onThemeChanged(this, colors));
        // Logged once per view creation, with no event parameters.
        Analytics.firebase().logEvent("mastery_map_viewed", null);
    }

    /**
     * A null list fails the checkNotNull with an exception rather than clearing the grid.
     */
    private static final void onNotesChanged(MasteryMapFragment this$0, List<MasteryCell> list) {
        Intrinsics.checkNotNull(list);
        this$0.rebuildGrid(list);
    }

    /**
     * Only the notice is shown or hidden; the grid below stays visible either way.
     */
    private static final void onInsufficientChanged(MasteryMapFragment this$0, Boolean insufficient) {
        TextView textView = this$0.insufficientView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("insufficientView");
            textView = null;
        }
        // A null value would fail on unboxing.
        textView.setVisibility(insufficient.booleanValue() ? View.VISIBLE : View.GONE);
    }

    /**
     * The emitted clef is ignored; updateClefTabs rereads it from the view model.
     */
    private static final void onClefChanged(MasteryMapFragment this$0, ClefType clef) {
        this$0.updateClefTabs();
    }

    private static final void onThemeChanged(MasteryMapFragment this$0, ThemeColors colors) {
        Intrinsics.checkNotNull(colors);
        this$0.applyTheme(colors);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Sizes are in dp, scaled to pixels and truncated: at density 1.5, hPad is 24 px and vPad
        // is 12 px.
        float density = getResources().getDisplayMetrics().density;
        int hPad = (int) (16 * density);
        int vPad = (int) (8 * density);
        int tabHPad = (int) (24 * density);
        int tabVPad = (int) (10 * density);
        LinearLayout root = new LinearLayout(requireContext());
        // Children stack in the order they are added below.
        root.setOrientation(LinearLayout.VERTICAL);
        // The root fills its container, so the weighted scroll view further down has a bounded
        // height to share.
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.rootLayout = root;
        TextView title = new TextView(requireContext());
        title.setText(getString(R.string.mastery_map_title));
        title.setTextSize(20.0f);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        // The title's top padding is hPad and its bottom padding is vPad.
        title.setPadding(0, hPad, 0, vPad);
        LinearLayout linearLayout = this.rootLayout;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootLayout");
            linearLayout = null;
        }
        linearLayout.addView(title);
        LinearLayout tabRow = new LinearLayout(requireContext());
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        tabRow.setGravity(Gravity.CENTER);
        tabRow.setPadding(hPad, 0, hPad, vPad);
        TextView btnTreble = new TextView(requireContext());
        btnTreble.setText(getString(R.string.clef_treble));
        btnTreble.setTextSize(14.0f);
        btnTreble.setTypeface(btnTreble.getTypeface(), Typeface.BOLD);
        btnTreble.setGravity(Gravity.CENTER);
        btnTreble.setPadding(tabHPad, tabVPad, tabHPad, tabVPad);
        // Width 0 with weight 1 on both tabs splits the row evenly between them.
        btnTreble.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        btnTreble.setOnClickListener(view -> onTrebleTabClicked(this, view));
        this.btnTreble = btnTreble;
        tabRow.addView(btnTreble);
        TextView btnBass = new TextView(requireContext());
        btnBass.setText(getString(R.string.clef_bass));
        btnBass.setTextSize(14.0f);
        btnBass.setTypeface(btnBass.getTypeface(), Typeface.BOLD);
        btnBass.setGravity(Gravity.CENTER);
        btnBass.setPadding(tabHPad, tabVPad, tabHPad, tabVPad);
        btnBass.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        btnBass.setOnClickListener(view -> onBassTabClicked(this, view));
        this.btnBass = btnBass;
        tabRow.addView(btnBass);
        LinearLayout linearLayout2 = this.rootLayout;
        if (linearLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootLayout");
            linearLayout2 = null;
        }
        linearLayout2.addView(tabRow);
        LinearLayout legendRow = new LinearLayout(requireContext());
        legendRow.setOrientation(LinearLayout.HORIZONTAL);
        legendRow.setGravity(Gravity.CENTER);
        legendRow.setPadding(0, (int) (4 * density), 0, vPad);
        // The legend uses the same masteryColor mapping as the grid cells, so dots and cells
        // match.
        int greenColor = masteryColor(MasteryLevel.GREEN);
        String string = getString(R.string.mastery_level_green);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        addLegendItem(legendRow, greenColor, string);
        int yellowColor = masteryColor(MasteryLevel.YELLOW);
        String string2 = getString(R.string.mastery_level_yellow);
        Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
        addLegendItem(legendRow, yellowColor, string2);
        int redColor = masteryColor(MasteryLevel.RED);
        String string3 = getString(R.string.mastery_level_red);
        Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
        addLegendItem(legendRow, redColor, string3);
        int grayColor = masteryColor(MasteryLevel.GRAY);
        String string4 = getString(R.string.mastery_level_gray);
        Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
        addLegendItem(legendRow, grayColor, string4);
        LinearLayout linearLayout3 = this.rootLayout;
        if (linearLayout3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootLayout");
            linearLayout3 = null;
        }
        linearLayout3.addView(legendRow);
        TextView insufficientText = new TextView(requireContext());
        insufficientText.setText(getString(R.string.mastery_insufficient_data));
        insufficientText.setTextSize(14.0f);
        insufficientText.setGravity(Gravity.CENTER);
        insufficientText.setPadding((int) (32 * density), (int) (48 * density), (int) (32 * density), (int) (48 * density));
        // Hidden until the insufficient observer emits true.
        insufficientText.setVisibility(View.GONE);
        this.insufficientView = insufficientText;
        LinearLayout linearLayout4 = this.rootLayout;
        if (linearLayout4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootLayout");
            linearLayout4 = null;
        }
        linearLayout4.addView(insufficientText);
        ScrollView scrollView = new ScrollView(requireContext());
        // Height 0 with weight 1 gives the scroll view whatever vertical space the fixed rows
        // above leave.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        GridLayout grid = new GridLayout(requireContext());
        // Seven columns; rebuildGrid places cells with position % 7 and position / 7, so the two
        // must agree.
        grid.setColumnCount(7);
        int gridPad = (int) (12 * density);
        // The bottom grid padding uses hPad (16 dp), not vPad.
        grid.setPadding(gridPad, vPad, gridPad, hPad);
        this.gridLayout = grid;
        scrollView.addView(grid);
        LinearLayout linearLayout5 = this.rootLayout;
        if (linearLayout5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootLayout");
            linearLayout5 = null;
        }
        linearLayout5.addView(scrollView);
        LinearLayout linearLayout6 = this.rootLayout;
        if (linearLayout6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootLayout");
            return null;
        }
        // This root becomes the view the framework passes to onViewCreated.
        return linearLayout6;
    }

    /**
     * Selects treble; clicks run on the main thread, which LiveData.setValue requires.
     */
    private static final void onTrebleTabClicked(MasteryMapFragment this$0, View it) {
        MasteryMapViewModel masteryMapViewModel = this$0.viewModel;
        if (masteryMapViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            masteryMapViewModel = null;
        }
        ClefType clef = ClefType.TREBLE;
        MutableLiveData<ClefType> clefData = masteryMapViewModel.clef;
        // only switch and reload when the clef actually changes
        if (clef != clefData.getValue()) {
            // setValue notifies the clef observer, which restyles the tabs before reload runs.
            clefData.setValue(clef);
            masteryMapViewModel.reload();
        }
    }

    private static final void onBassTabClicked(MasteryMapFragment this$0, View it) {
        MasteryMapViewModel masteryMapViewModel = this$0.viewModel;
        if (masteryMapViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            masteryMapViewModel = null;
        }
        ClefType clef = ClefType.BASS;
        MutableLiveData<ClefType> clefData = masteryMapViewModel.clef;
        // only switch and reload when the clef actually changes
        if (clef != clefData.getValue()) {
            clefData.setValue(clef);
            masteryMapViewModel.reload();
        }
    }

    /**
     * Recolours the root background and the notice text, restyles the tabs with the new accent,
     * then asks the view model to reload.
     */
    private final void applyTheme(ThemeColors colors) {
        LinearLayout linearLayout = this.rootLayout;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootLayout");
            linearLayout = null;
        }
        linearLayout.setBackgroundColor(colors.background);
        TextView textView = this.insufficientView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("insufficientView");
            textView = null;
        }
        textView.setTextColor(colors.textColor);
        updateClefTabs();
        MasteryMapViewModel masteryMapViewModel = this.viewModel;
        if (masteryMapViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            masteryMapViewModel = null;
        }
        // Called on every theme emission, including the first delivery after the observer is
        // registered.
        masteryMapViewModel.reload();
    }

    /**
     * Clears the grid and adds one cell view per list entry, placed by its index in the list.
     */
    private final void rebuildGrid(List<MasteryCell> cells) {
        GridLayout gridLayout = this.gridLayout;
        if (gridLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("gridLayout");
            gridLayout = null;
        }
        gridLayout.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        ThemeColors themeColors = ThemeManager.currentTheme.getValue();
        ThemeColors colors = themeColors != null ? themeColors : ThemeColors.DEFAULT;
        int index = 0;
        // The hand-kept index is checked for int overflow; a negative position throws before any
        // cell is placed.
        for (Object item : cells) {
            int position = index;
            index++;
            if (position < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            final MasteryCell cell = (MasteryCell) item;
            LinearLayout cellView = new LinearLayout(requireContext());
            cellView.setOrientation(LinearLayout.VERTICAL);
            cellView.setGravity(Gravity.CENTER);
            int cellHPad = (int) (4 * density);
            int cellVPad = (int) (10 * density);
            cellView.setPadding(cellHPad, cellVPad, cellHPad, cellVPad);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(8.0f * density);
            // The cell background comes from its mastery level, with corners rounded by 8 dp.
            bg.setColor(masteryColor(cell.level));
            cellView.setBackground(bg);
            // Each listener captures its own cell, so a tap opens that note's details.
            cellView.setOnClickListener(view -> onCellClicked(this, cell, view));
            TextView label = new TextView(requireContext());
            label.setText(cell.note.getDisplayName());
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
            label.setTypeface(label.getTypeface(), Typeface.BOLD);
            // Labels are white on every theme, sitting on the level colour.
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER);
            cellView.addView(label);
            WeakNote ns = cell.stats;
            // The percentage appears only with stats and at least three attempts; null stats or
            // fewer attempts show the note name alone.
            if (ns != null && ns.getTotalAttempts() >= 3) {
                TextView subtitle = new TextView(requireContext());
                // Truncated, not rounded: an accuracy of 0.876 shows as 87%.
                int acc = (int) (ns.getAccuracy() * 100);
                subtitle.setText(String.valueOf(acc) + "%");
                subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
                // White text with alpha 217 of 255.
                subtitle.setTextColor(Color.argb(217, 255, 255, 255));
                subtitle.setGravity(Gravity.CENTER);
                cellView.addView(subtitle);
            }
            // seven cells per row, each column weighted equally
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Row-major layout: position 9 goes to column 9 % 7 = 2 and row 9 / 7 = 1.
            int column = position % 7;
            params.columnSpec = GridLayout.spec(column, 1.0f);
            params.rowSpec = GridLayout.spec(position / 7);
            // Width 0 combined with the column weight of 1.0 makes all seven columns share the
            // grid width equally.
            params.width = 0;
            // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so row height follows the cell content.
            params.height = -2;
            int margin = (int) (3 * density);
            params.setMargins(margin, margin, margin, margin);
            GridLayout gridLayout2 = this.gridLayout;
            if (gridLayout2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("gridLayout");
                gridLayout2 = null;
            }
            gridLayout2.addView(cellView, params);
        }
    }

    private static final void onCellClicked(MasteryMapFragment this$0, MasteryCell cell, View it) {
        this$0.showNoteDetail(cell);
    }

    /**
     * Builds a multi-line statistics message, or a no-data message when stats is null, and shows
     * it in a dialog.
     */
    private final void showNoteDetail(MasteryCell cell) {
        ThemeColors themeColors = ThemeManager.currentTheme.getValue();
        if (themeColors == null) {
            themeColors = ThemeColors.DEFAULT;
        }
        String detail = "";
        WeakNote ns = cell.stats;
        if (ns != null) {
            String lastErr = "-";
            // The timestamp is read as epoch milliseconds by Date; zero or negative shows "-".
            if (ns.getLastErrorDate() > 0) {
                // The medium date style of the default locale.
                lastErr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(ns.getLastErrorDate()));
            }
            // trimIndent drops the blank first and last lines and the shared indent, leaving four
            // "label: value" lines for total, errors, truncated accuracy and last error.
            detail = StringsKt.trimIndent("\n            " + getString(R.string.mastery_detail_total) + ": " + ns.getTotalAttempts() + "\n            " + getString(R.string.mastery_detail_errors) + ": " + ns.getErrorCount() + "\n            " + getString(R.string.mastery_detail_accuracy) + ": " + ((int) (ns.getAccuracy() * 100)) + "%\n            " + getString(R.string.mastery_detail_last_error) + ": " + lastErr + "\n            ");
        } else {
            String string = getString(R.string.mastery_detail_no_data);
            Intrinsics.checkNotNull(string);
            detail = string;
        }
        // The title joins the note name and its localised level name; the OK button has no
        // listener, so it only dismisses.
        new AlertDialog.Builder(requireContext()).setTitle(cell.note.getDisplayName() + " - " + masteryLevelName(cell.level)).setMessage(detail).setPositiveButton(getString(R.string.dialog_ok), null).show();
    }

    /**
     * Highlights the tab matching the view model's clef using the current theme, falling back to
     * ThemeColors.DEFAULT when no theme is set.
     */
    private final void updateClefTabs() {
        ThemeColors themeColors = ThemeManager.currentTheme.getValue();
        if (themeColors == null) {
            themeColors = ThemeColors.DEFAULT;
        }
        float density = getResources().getDisplayMetrics().density;
        MasteryMapViewModel masteryMapViewModel = this.viewModel;
        if (masteryMapViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            masteryMapViewModel = null;
        }
        ClefType clefType = masteryMapViewModel.clef.getValue();
        // A null clef counts as not treble, so the bass tab is drawn as selected.
        boolean isTreble = clefType == ClefType.TREBLE;
        GradientDrawable selectedBg = new GradientDrawable();
        selectedBg.setCornerRadius(8.0f * density);
        // The selected tab fills with the accent at 12% of its alpha: an opaque accent of 255
        // gives (int) 30.6 = 30.
        selectedBg.setColor(adjustAlpha(themeColors.accent, 0.12f));
        GradientDrawable unselectedBg = new GradientDrawable();
        unselectedBg.setCornerRadius(8.0f * density);
        // An unselected tab is transparent and shows only its text.
        unselectedBg.setColor(Color.TRANSPARENT);
        TextView textView = this.btnTreble;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnTreble");
            textView = null;
        }
        textView.setBackground(isTreble ? selectedBg : unselectedBg);
        TextView textView2 = this.btnTreble;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnTreble");
            textView2 = null;
        }
        textView2.setTextColor(isTreble ? themeColors.accent : themeColors.textColor);
        TextView textView3 = this.btnBass;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnBass");
            textView3 = null;
        }
        textView3.setBackground(isTreble ? unselectedBg : selectedBg);
        TextView textView4 = this.btnBass;
        if (textView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnBass");
            textView4 = null;
        }
        textView4.setTextColor(isTreble ? themeColors.textColor : themeColors.accent);
    }

    /**
     * Scales only the alpha channel, keeping red, green and blue, and clamps the result to 0..255
     * so factors above 1 or below 0 still give a valid colour.
     */
    private final int adjustAlpha(int color, float factor) {
        int alpha = kotlin.ranges.RangesKt.coerceIn((int) (Color.alpha(color) * factor), 0, 255);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Color.parseColor reads #RRGGBB or #AARRGGBB strings; the default branch throws for any level
     * not listed.
     */
    private final int masteryColor(MasteryLevel lvl) {
        switch (lvl) {
            case GREEN:
                return Color.parseColor("#4CAF50");
            case YELLOW:
                return Color.parseColor("#D9C836");
            case RED:
                return Color.parseColor("#D94040");
            case GRAY:
                return Color.parseColor("#66888888");
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Maps each level to the same string resources the legend uses, so dialog titles and legend
     * labels match.
     */
    private final String masteryLevelName(MasteryLevel lvl) {
        switch (lvl) {
            case GREEN:
                String string = getString(R.string.mastery_level_green);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                return string;
            case YELLOW:
                String string2 = getString(R.string.mastery_level_yellow);
                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                return string2;
            case RED:
                String string3 = getString(R.string.mastery_level_red);
                Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
                return string3;
            case GRAY:
                String string4 = getString(R.string.mastery_level_gray);
                Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
                return string4;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Adds one legend entry to row: a 10 dp coloured dot followed by its label, with 6 dp side
     * padding.
     */
    private final void addLegendItem(LinearLayout row, int color, String label) {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout item = new LinearLayout(requireContext());
        item.setOrientation(LinearLayout.HORIZONTAL);
        // Centring vertically lines the dot up with the text.
        item.setGravity(Gravity.CENTER_VERTICAL);
        int itemHPad = (int) (6 * density);
        item.setPadding(itemHPad, 0, itemHPad, 0);
        // The dot is a plain View whose only content is its background drawable.
        View dot = new View(requireContext());
        int dotSize = (int) (10 * density);
        dot.setLayoutParams(new LinearLayout.LayoutParams(dotSize, dotSize));
        GradientDrawable gradientDrawable = new GradientDrawable();
        // On the square dotSize view the oval draws a circle.
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(color);
        dot.setBackground(gradientDrawable);
        item.addView(dot);
        TextView labelView = new TextView(requireContext());
        labelView.setText(label);
        // In sp, so the label follows the user's font scale.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
        labelView.setPadding((int) (4 * density), 0, 0, 0);
        item.addView(labelView);
        row.addView(item);
    }
}
