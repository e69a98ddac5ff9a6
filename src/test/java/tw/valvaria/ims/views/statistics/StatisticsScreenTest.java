/*
 * Robolectric tests play a short practice session through MainActivity's keyboard listener, then
 * check the statistics tab and the mastery-map and detailed-analysis screens it opens. The @Before
 * method clears a cached androidx factory, narrows the note range to one pitch so each expected
 * note is known, presses keys and switches to the statistics tab; @After sets the range fields
 * back. Screens are reached by clicking cards and found as the NavHostFragment's primary
 * navigation fragment. Their content is read as a depth-first list of visible texts, or searched
 * by exact text.
 */
package tw.valvaria.ims.views.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tw.valvaria.ims.MainActivity;
import tw.valvaria.ims.R;
import tw.valvaria.ims.models.ClefType;
import tw.valvaria.ims.models.MusicNote;
import tw.valvaria.ims.models.PracticeSettings;
import tw.valvaria.ims.views.keyboard.PianoKey;
import tw.valvaria.ims.views.keyboard.PianoKeyboardView;

/** The statistics tab and the two screens it opens, after a practice session: C 7 of 7, D 0 of 3. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void practiseAndOpenStatistics() throws Exception {
        // androidx keeps the first test's Application in a static factory: the map's view model gets this test's
        java.lang.reflect.Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // The field is static, so set takes null as the target object.
        factory.set(null, null);
        // a session on the practice tab: C4 answered right 7 times, then D4 with 3 wrong keys
        PracticeSettings settings = PracticeSettings.getInstance(context);
        settings.setClefType(ClefType.TREBLE);
        settings.setIncludeSharps(false);
        settings.setNoteRangeLow(60);
        settings.setNoteRangeHigh(60);
        settings.setTotalLifetimeCorrect(0);
        settings.setHasCompletedOnboarding(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the range a single pitch, every expected note is C4, so these six presses are all
        // right.
        for (int i = 0; i < 6; i++) press(60);
        // This change comes before the 7th press because the next note is drawn when that answer
        // is made, so the 7th correct C4 is followed by D4.
        settings.setNoteRangeLow(62);   // the note after the 7th is D4
        settings.setNoteRangeHigh(62);
        // This second press of 60 is the first wrong key on D4, as are 64 and 65 after it: 7
        // right, 3 wrong.
        press(60);
        press(60);
        press(64);
        press(65);
        activity.findViewById(R.id.navigation_statistics).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void defaultRange() {
        // Both ends go back to 0, so no later test starts with the one-pitch range set here.
        PracticeSettings.getInstance(context).setNoteRangeLow(0);
        PracticeSettings.getInstance(context).setNoteRangeHigh(0);
    }

    private void press(int pitch) {
        PianoKeyboardView keyboard = activity.findViewById(R.id.keyboardView);
        // Calls the keyboard's listener directly with a key for the pitch, skipping touch handling
        // on the keyboard view.
        keyboard.getOnKeyPressListener().onKeyPressed(new PianoKey(MusicNote.Companion.fromPitch(pitch, false), false, new RectF(), false, false, null));
        // Runs main-looper tasks due within a second, so the work posted after an answer has run
        // before the next press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tabShowsTodayWeekLifetimeWeakNotesAndAchievements() {
        assertEquals("7", text(R.id.tvCorrect));
        assertEquals("3", text(R.id.tvErrors));
        // Accuracy is 7 right out of 10 answers, 70%.
        assertEquals("70%", text(R.id.tvAccuracy));
        assertEquals("1", text(R.id.tvSessions));
        List<WeeklyBarChartView.DayData> week = ((WeeklyBarChartView) ((ViewGroup) activity.findViewById(R.id.chartContainer)).getChildAt(0)).getData();
        assertEquals(7, week.size());
        // The last of the seven days is today, with all 10 answers counted.
        assertEquals(10, week.get(6).getCount());
        assertEquals("10", text(R.id.tvTotalPracticed));
        assertEquals("70%", text(R.id.tvBestAccuracy));
        assertEquals("1", text(R.id.tvStreak));
        assertEquals(List.of("Needs improvement", "D", "0%"), texts(activity.findViewById(R.id.layoutNeedsImprovement)));
        assertEquals("1/19", text(R.id.tvAchievementCount));
        assertEquals("50%", text(R.id.tvMasteryPercent));
    }

    @Test
    public void masteryCardOpensTheMapWithClefTabsAndNoteDetail() {
        activity.findViewById(R.id.cardMasteryMap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(screen().requireView());
        assertTrue(shown.containsAll(List.of("Mastery map", "Treble", "Bass", "C4", "100%", "D4", "0%", "G5")));

        find(screen().requireView(), "Bass").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shown = texts(screen().requireView());
        assertTrue(shown.contains("B1"));
        assertTrue(find(screen().requireView(), "Not enough practice data yet. Keep practising to build your map.").isShown());

        find(screen().requireView(), "Treble").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((View) find(screen().requireView(), "C5").getParent()).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("C5 - Mastered", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Attempts: 7\nErrors: 0\nAccuracy: 100%"));
    }

    @Test
    public void detailedCardOpensAccuracyGridTrendAndWeakNotes() {
        activity.findViewById(R.id.cardDetailedAnalysis).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(screen().requireView());
        int grid = shown.indexOf("Note accuracy"), trend = shown.indexOf("Practice trend"), weak = shown.indexOf("Weak notes");
        // Notes without attempts, such as B and C#, show only their name, so only C and D are
        // followed by a percentage.
        assertEquals(List.of("B", "C", "100%", "C#", "D", "0%"), shown.subList(grid + 1, grid + 7));
        // Each bar contributes its count and then its day label, so today's count is two texts
        // before the "Weak notes" heading.
        assertEquals("7", shown.get(weak - 2));   // today's bar: its count, then its day label
        assertEquals(List.of("D", "3 attempts", "0%"), shown.subList(weak + 1, weak + 4));
        assertTrue(trend < weak);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The screen on show is the primary navigation fragment of the NavHostFragment's child
     * manager, so this must be called again after each navigation.
     */
    private Fragment screen() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Depth-first, in child order; a TextView counts only if its own visibility is VISIBLE, and a
     * hidden parent does not exclude it.
     */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /**
     * Returns the first exact text match in depth-first order, whether visible or not, or null
     * when none matches.
     */
    public static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
