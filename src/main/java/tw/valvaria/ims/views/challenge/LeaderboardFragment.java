/*
 * Builds the leaderboard screen in code and fills it with the top 50 entries for one ranking
 * period at a time. onCreateView creates a title, a horizontally scrolling row of pills (one per
 * LeaderboardPeriod), a hidden progress bar, and a scroll view that holds the entry rows. onResume
 * and each pill tap call loadLeaderboard. It makes sure a Firebase user exists, signing in
 * anonymously if needed, then queries Firestore by the period's key and passes the list to
 * displayEntries on the UI thread. The shared field currentType chooses the highlighted pill, the
 * query field and the score shown in each row. Failed sign-ins and failed queries both end in the
 * empty-state view.
 */
package tw.valvaria.ims.views.challenge;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.Query;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

import services.Analytics;
import services.LeaderboardPeriod;
import services.LeaderboardService;

import theme.ThemeColors;
import theme.ThemeManager;

import tw.valvaria.ims.R;
import tw.valvaria.ims.models.LeaderboardEntry;

/**
 * 排行榜 Fragment
 *
 * 5 種分頁：今日 / 本週 / 總積分 / 最長連續 / 最佳組合
 * 顯示前 50 名，自己高亮
 */
public final class LeaderboardFragment extends Fragment {

    /**
     * Root view returned to the fragment host; every other view built here is nested inside it.
     */
    private LinearLayout rootLayout;

    /**
     * Shown while a load is pending; loadLeaderboard and its callbacks always toggle it opposite
     * to scrollView.
     */
    private ProgressBar loadingIndicator;
    private ScrollView scrollView;
    /**
     * Cleared and refilled by displayEntries and showEmpty, so it holds either ranked rows or the
     * empty-state block, never both.
     */
    private LinearLayout entriesContainer;
    private LinearLayout pillContainer;
    /**
     * Starts at TODAY and is changed only by a pill click. loadLeaderboard, updatePillSelection
     * and createEntryRow all read it.
     */
    private @NonNull LeaderboardPeriod currentType = LeaderboardPeriod.TODAY;

    /**
     * LinkedHashMap keeps the pills in enumeration order. put replaces by key, so if the view is
     * recreated the map still holds one pill per period, pointing at the newest views.
     */
    private final Map<LeaderboardPeriod, TextView> pillViews = new LinkedHashMap<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context ctx = requireContext();
        // Multiplies every dp value below into pixels. For example, 16 dp on a density-2.0 screen
        // gives 32 px; the int cast truncates fractions.
        float density = getResources().getDisplayMetrics().density;
        ThemeColors themeColors = ThemeManager.currentTheme.getValue();
        // Falls back to the default palette when the theme holder has no value yet.
        if (themeColors == null) {
            themeColors = ThemeColors.DEFAULT;
        }

        rootLayout = new LinearLayout(ctx);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(themeColors.background);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Title
        TextView title = new TextView(ctx);
        title.setText(getString(R.string.leaderboard_title));
        title.setTextSize(28f);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        title.setTextColor(themeColors.textPrimary);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleParams.topMargin = (int) (16 * density);
        titleParams.setMarginStart((int) (20 * density));
        titleParams.setMarginEnd((int) (20 * density));
        titleParams.bottomMargin = (int) (12 * density);
        title.setLayoutParams(titleParams);
        rootLayout.addView(title);

        // Pill selector
        HorizontalScrollView pillScroll = new HorizontalScrollView(ctx);
        pillScroll.setHorizontalScrollBarEnabled(false);
        pillScroll.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        pillContainer = new LinearLayout(ctx);
        pillContainer.setOrientation(LinearLayout.HORIZONTAL);
        pillContainer.setPadding((int) (16 * density), (int) (8 * density), (int) (16 * density), (int) (8 * density));

        // Creates one pill per period in declared order and registers it in pillViews before
        // adding it to the row.
        for (var type : LeaderboardPeriod.getEntries()) {
            TextView pill = createPill(ctx, density, themeColors, type);
            pillViews.put(type, pill);
            pillContainer.addView(pill);
        }
        // Must run after the loop, because it only styles pills already present in pillViews; this
        // highlights TODAY initially.
        updatePillSelection(themeColors);

        pillScroll.addView(pillContainer);
        rootLayout.addView(pillScroll);

        // Progress
        loadingIndicator = new ProgressBar(ctx);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        progressParams.gravity = android.view.Gravity.CENTER;
        progressParams.topMargin = (int) (40 * density);
        loadingIndicator.setLayoutParams(progressParams);
        loadingIndicator.setVisibility(View.GONE);
        rootLayout.addView(loadingIndicator);

        // Scroll view for entries
        scrollView = new ScrollView(ctx);
        // Height 0 with weight 1 makes the list take all vertical space left after the title, the
        // pills and the progress bar.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        entriesContainer = new LinearLayout(ctx);
        entriesContainer.setOrientation(LinearLayout.VERTICAL);
        entriesContainer.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        entriesContainer.setPadding((int) (20 * density), (int) (12 * density), (int) (20 * density), (int) (20 * density));

        scrollView.addView(entriesContainer);
        rootLayout.addView(scrollView);

        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning to the screen refetches standings for the tab that
        // is still selected.
        loadLeaderboard();
    }

    private TextView createPill(Context ctx, float density, ThemeColors themeColors, LeaderboardPeriod type) {
        String label;
        // Maps each period to its tab label; TODAY and any period not listed get the "today"
        // label.
        switch (type) {
            case WEEKLY: label = getString(R.string.leaderboard_tab_weekly); break;
            case ALL_TIME: label = getString(R.string.leaderboard_tab_total); break;
            case LONGEST_STREAK: label = getString(R.string.leaderboard_tab_longest_streak); break;
            case BEST_COMBO: label = getString(R.string.leaderboard_tab_best_combo); break;
            case TODAY:
            default: label = getString(R.string.leaderboard_tab_today); break;
        }

        TextView tv = new TextView(ctx);
        tv.setText(label);
        tv.setTextSize(13f);
        tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
        tv.setPadding((int) (14 * density), (int) (8 * density), (int) (14 * density), (int) (8 * density));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.setMarginEnd((int) (8 * density));
        tv.setLayoutParams(params);

        // currentType is set before the restyle and the load, so both of them see the newly chosen
        // period. The period key is logged under "tab".
        tv.setOnClickListener(v -> {
            currentType = type;
            // Reads the theme at click time instead of using the themeColors captured when the
            // pill was built.
            updatePillSelection(ThemeManager.currentTheme.getValue() != null ? ThemeManager.currentTheme.getValue() : ThemeColors.DEFAULT);
            FirebaseAnalytics analytics = Analytics.firebase();
            Bundle bundle = new Bundle();
            bundle.putString("tab", type.getKey());
            analytics.logEvent("leaderboard_viewed", bundle);
            loadLeaderboard();
        });

        return tv;
    }

    private void updatePillSelection(ThemeColors themeColors) {
        float density = getResources().getDisplayMetrics().density;
        for (Map.Entry<LeaderboardPeriod, TextView> entry : pillViews.entrySet()) {
            boolean selected = entry.getKey() == currentType;
            TextView tv = entry.getValue();

            // A fresh rounded drawable (radius 20 dp) per pill on every call. The selected pill is
            // filled with primary and uses white text; the others use surface with secondary text.
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(20 * density);
            bg.setColor(selected ? themeColors.primary : themeColors.surface);
            tv.setBackground(bg);
            tv.setTextColor(selected ? Color.WHITE : themeColors.textSecondary);
        }
    }

    private void loadLeaderboard() {
        Context ctx = getContext();
        // With no context the fragment is detached, so it returns before touching any view.
        if (ctx == null) return;
        LeaderboardService leaderboardService = LeaderboardService.Companion.getInstance(ctx);

        // The spinner replaces the list until one of the callbacks below swaps them back.
        loadingIndicator.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        // 確保已登入（必要時匿名登入）後再載入
        Function1<Boolean, Unit> callback = authenticated -> {
            // Sign-in failed: stop the spinner and show the empty state instead of querying.
            if (!authenticated) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        loadingIndicator.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                        showEmpty();
                    });
                }
                return Unit.INSTANCE;
            }
            leaderboardService.prepare(ctx);

            // Captures the period at request time. It is used both as the query field and in the
            // stale-result check, so a later tab switch cannot mix fields.
            LeaderboardPeriod periodType = currentType;
            Function1<List<LeaderboardEntry>, Unit> resultCallback = entries -> {
                // Results arriving after the fragment has left its activity, or after another pill
                // was chosen, are dropped. The UI is only touched on the main thread.
                if (getActivity() != null && periodType == currentType) {
                    getActivity().runOnUiThread(() -> {
                        loadingIndicator.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                        displayEntries(entries);
                    });
                }
                return Unit.INSTANCE;
            };

            // The period's key doubles as the Firestore field name that is ordered on.
            String fieldName = periodType.getKey();
            // 依目前分頁的欄位由高至低取前 50 名
            leaderboardService.firestore.collection(leaderboardService.collectionName)
                    .orderBy(fieldName, Query.Direction.DESCENDING)
                    .limit(50L)
                    .get()
                    .addOnSuccessListener(snapshot -> resultCallback.invoke(snapshot.toObjects(LeaderboardEntry.class)))
                    .addOnFailureListener(e -> resultCallback.invoke(Collections.emptyList()));
            // Descending order means the first document has the highest value. A query failure
            // becomes an empty list, which displayEntries turns into the empty state.
            return Unit.INSTANCE;
        };

        // An existing user triggers the load immediately; otherwise an anonymous sign-in is
        // attempted first and its outcome drives the callback.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {
            callback.invoke(Boolean.TRUE);
        } else {
            auth.signInAnonymously()
                    .addOnSuccessListener(result -> callback.invoke(Boolean.TRUE))
                    .addOnFailureListener(e -> callback.invoke(Boolean.FALSE));
        }
    }

    /**
     * Rebuilds the list from query results; it must run on the main thread, as its callers ensure.
     */
    private void displayEntries(@NonNull List<LeaderboardEntry> entries) {
        Context ctx = getContext();
        // No context means the fragment was detached after the result arrived, so nothing is
        // drawn.
        if (ctx == null) return;
        float density = getResources().getDisplayMetrics().density;
        ThemeColors themeColors = ThemeManager.currentTheme.getValue();
        if (themeColors == null) {
            themeColors = ThemeColors.DEFAULT;
        }
        // Id used to pick out the viewer's own row. Objects.equals tolerates null ids on either
        // side without throwing.
        String currentUserId = LeaderboardService.Companion.getInstance(ctx).getCurrentUserId();

        // Old rows are removed first, so switching tabs never appends to the previous list.
        entriesContainer.removeAllViews();

        if (entries.isEmpty()) {
            showEmpty();
            return;
        }

        // Rank comes from list position: the first entry is 1 and each next one is one higher.
        // Equal scores therefore still get distinct ranks, e.g. 1, 2, 3.
        int rank = 1;
        for (LeaderboardEntry entry : entries) {
            LinearLayout row = createEntryRow(ctx, density, themeColors, rank, entry, Objects.equals(entry.getUserId(), currentUserId));
            entriesContainer.addView(row);
            rank++;
        }
    }

    /**
     * Builds one horizontal row of rank, name and score. The name's weight pushes the score to the
     * right edge.
     */
    private LinearLayout createEntryRow(Context ctx, float density, ThemeColors themeColors,
                                         int rank, LeaderboardEntry entry, boolean isCurrentUser) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding((int) (12 * density), (int) (12 * density), (int) (12 * density), (int) (12 * density));

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rowParams.bottomMargin = (int) (4 * density);
        row.setLayoutParams(rowParams);

        // The viewer's row gets a rounded background of primary at 10% of its alpha, computed by
        // adjustAlpha.
        if (isCurrentUser) {
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(12 * density);
            bg.setColor(adjustAlpha(themeColors.primary, 0.1f));
            row.setBackground(bg);
        }

        // Rank
        TextView rankTv = new TextView(ctx);
        // The rank is inserted into a formatted string resource as its integer argument.
        rankTv.setText(getString(R.string.leaderboard_rank, rank));
        rankTv.setTextSize(16f);
        rankTv.setTypeface(rankTv.getTypeface(), android.graphics.Typeface.BOLD);
        int rankColor;
        // Ranks 1–3 get fixed medal colours; every other rank uses the theme's secondary text
        // colour.
        switch (rank) {
            case 1: rankColor = Color.parseColor("#FFD700"); break; // gold
            case 2: rankColor = Color.parseColor("#C0C0C0"); break; // silver
            case 3: rankColor = Color.parseColor("#CD7F32"); break; // bronze
            default: rankColor = themeColors.textSecondary; break;
        }
        rankTv.setTextColor(rankColor);
        // Fixed 40 dp width keeps names aligned regardless of how many digits the rank has.
        rankTv.setLayoutParams(new LinearLayout.LayoutParams((int) (40 * density), WRAP_CONTENT));
        row.addView(rankTv);

        // Name
        TextView nameTv = new TextView(ctx);
        String displayName = entry.getDisplayName();
        // The viewer's name gets a localized suffix in parentheses, plus primary colour and bold
        // below.
        if (isCurrentUser) {
            displayName = displayName + " (" + getString(R.string.leaderboard_you) + ")";
        }
        nameTv.setText(displayName);
        nameTv.setTextSize(16f);
        nameTv.setTextColor(isCurrentUser ? themeColors.primary : themeColors.textPrimary);
        nameTv.setTypeface(nameTv.getTypeface(), isCurrentUser ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        // Zero width with weight 1 lets the name absorb the remaining width between rank and
        // score.
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        nameParams.setMarginStart((int) (8 * density));
        nameTv.setLayoutParams(nameParams);
        row.addView(nameTv);

        // Score based on type
        int score;
        // Reads currentType at build time to pick the entry field matching the period that was
        // queried; TODAY and unlisted periods show today's correct count.
        switch (currentType) {
            case WEEKLY:
                score = entry.getWeeklyXP();
                break;
            case ALL_TIME:
                score = entry.getTotalXP();
                break;
            case LONGEST_STREAK:
                score = entry.getStreakDays();
                break;
            case BEST_COMBO:
                score = entry.getBestComboScore();
                break;
            case TODAY:
            default:
                score = entry.getTodayCorrect();
                break;
        }

        TextView scoreTv = new TextView(ctx);
        scoreTv.setText(String.valueOf(score));
        scoreTv.setTextSize(16f);
        scoreTv.setTypeface(scoreTv.getTypeface(), android.graphics.Typeface.BOLD);
        scoreTv.setTextColor(themeColors.primary);
        row.addView(scoreTv);

        return row;
    }

    /**
     * Replaces the list contents with a centered icon, title and subtitle; used when results are
     * empty and when sign-in fails.
     */
    private void showEmpty() {
        Context ctx = getContext();
        // Same detached-fragment guard as displayEntries; it returns without drawing.
        if (ctx == null) return;
        float density = getResources().getDisplayMetrics().density;
        ThemeColors themeColors = ThemeManager.currentTheme.getValue();
        if (themeColors == null) {
            themeColors = ThemeColors.DEFAULT;
        }
        // Clearing first means the empty block replaces any rows from a previous tab.
        entriesContainer.removeAllViews();

        LinearLayout emptyContainer = new LinearLayout(ctx);
        emptyContainer.setOrientation(LinearLayout.VERTICAL);
        emptyContainer.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        emptyContainer.setLayoutParams(containerParams);
        emptyContainer.setPadding((int) (40 * density), (int) (60 * density), (int) (40 * density), (int) (60 * density));

        TextView icon = new TextView(ctx);
        icon.setText("🏆");
        icon.setTextSize(48f);
        icon.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        iconParams.bottomMargin = (int) (16 * density);
        icon.setLayoutParams(iconParams);
        emptyContainer.addView(icon);

        TextView title = new TextView(ctx);
        title.setText(getString(R.string.leaderboard_empty));
        title.setTextSize(18f);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        title.setTextColor(themeColors.textPrimary);
        title.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleParams.bottomMargin = (int) (8 * density);
        title.setLayoutParams(titleParams);
        emptyContainer.addView(title);

        TextView subtitle = new TextView(ctx);
        subtitle.setText(getString(R.string.leaderboard_empty_subtitle));
        subtitle.setTextSize(14f);
        subtitle.setTextColor(themeColors.textSecondary);
        subtitle.setGravity(android.view.Gravity.CENTER);
        emptyContainer.addView(subtitle);

        entriesContainer.addView(emptyContainer);
    }

    /**
     * Scales only the alpha channel and keeps RGB. For example, an opaque colour with factor 0.1
     * gives 255 × 0.1 = 25.5, truncated to 25. coerceIn keeps the result within 0–255 for factors
     * above 1 or below 0.
     */
    private int adjustAlpha(int color, float factor) {
        int alpha = (int) (Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(RangesKt.coerceIn(alpha, 0, 255), red, green, blue);
    }
}
