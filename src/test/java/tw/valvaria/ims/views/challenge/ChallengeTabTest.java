/*
 * Robolectric tests that drive MainActivity's challenge tab as a user does. They play timed rounds
 * through TimerChallengeViewModel and the daily challenge, then check the result dialog: the saved
 * record, the submitted score, sharing and the leaderboard. They also check the daily check-in
 * dialog: streak, XP, making up a day with a rewarded ad, shields and milestones. Each test opens
 * the tab with openChallengeTab and moves time only by idling ShadowLooper, so every wait is
 * exact. The current screen is the NavHostFragment's primary navigation fragment; the result
 * dialog is found by tag in that screen's child fragment manager, and the check-in dialog in its
 * parent fragment manager.
 */
package tw.valvaria.ims.views.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import managers.AdManager;
import managers.CheckinStore;
import managers.ExperienceProgress;
import managers.ShieldStore;
import services.FlameStreak;
import services.PracticeRecordRepository;
import tw.valvaria.ims.MainActivity;
import tw.valvaria.ims.R;
import tw.valvaria.ims.models.Accidental;
import tw.valvaria.ims.models.MusicNote;
import tw.valvaria.ims.models.NoteName;
import tw.valvaria.ims.views.keyboard.PianoKey;
import tw.valvaria.ims.views.keyboard.PianoKeyboardView;
import viewmodels.TimerChallengeViewModel;

/** The challenge tab and its daily check-in, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTabTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can recreate the activity as a rotation does.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Replaced after recreate, because lookups must use the new activity instance.
     */
    private AppCompatActivity activity;

    /** FileProvider keeps each authority's roots in a static map, but every test has its own cache dir. */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // A private static field, read by reflection; clearing it makes the next getUriForFile
        // rebuild its roots against this test's cache dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    // ---- the challenge tab ----

    @Test
    public void menuShowsCardsFlameCheckinAndLeaderboard() {
        // Gives a streak of at least one day, so the flame label appears as the count followed by
        // " · ".
        FlameStreak.Companion.getInstance(app).recordPractice();
        openChallengeTab();
        View daily = find(R.id.cardDailyChallenge), level = find(R.id.cardLevelChallenge);
        LinearLayout column = (LinearLayout) daily.getParent();
        // The check-in block must sit directly above the daily card, and the leaderboard directly
        // below the level card; firstText reads each block's leading text.
        assertEquals("Daily check-in", firstText(column.getChildAt(column.indexOfChild(daily) - 1)));
        assertEquals("Leaderboard", firstText(column.getChildAt(column.indexOfChild(level) + 1)));
        assertNotNull(withText(column, FlameStreak.Companion.getInstance(app).getCurrentStreak() + " · "));
        assertEquals("0 / 10 levels", text(R.id.levelProgressText));
        assertEquals("60s", text(R.id.btnTime60));
        for (int id : new int[] {R.id.cardTimedChallenge, R.id.cardExamPrep, R.id.cardModeGradeOne, R.id.cardModeRead, R.id.cardModeWrite}) {
            assertEquals(View.VISIBLE, find(id).getVisibility());
        }
        // The scroll root's background must follow the current theme's colour.
        assertEquals(theme.ThemeManager.currentTheme.getValue().background,
                ((android.graphics.drawable.ColorDrawable) find(R.id.rootScrollView).getBackground()).getColor());
    }

    @Test
    public void timedRoundCountsDownAnswersPausesAndAsksBeforeLeaving() {
        openChallengeTab();
        click(R.id.btnTime120);
        click(R.id.btnStart);
        // One second may already have passed when the timer is read, so both 2:00 and 1:5x are
        // accepted.
        assertTrue(text(R.id.tvTimer).matches("2:00|1:5\\d"));
        answer(true);
        assertEquals("1", text(R.id.tvCorrect));
        answer(false);
        assertEquals("1", text(R.id.tvError));
        // recreate builds a new activity; the counts survive because the fragment's ViewModel
        // does, and idling lets the new views show them.
        activity = controller.recreate().get();   // a rotation: the round goes on
        ShadowLooper.idleMainLooper();
        assertEquals("1", text(R.id.tvCorrect));
        assertEquals("1", text(R.id.tvError));
        assertTrue(text(R.id.tvTimer).matches("1:5\\d"));
        // 120 s, less 2 s for each of the two answers, less 108 s, leaves about 8 s, so the timer
        // shows a single digit.
        ShadowLooper.idleMainLooper(108, TimeUnit.SECONDS);
        assertTrue(text(R.id.tvTimer).matches("\\d"));
        // the last 10 s: the countdown turns red and the bar pulses
        assertEquals(theme.ThemeManager.currentTheme.getValue().error, ((TextView) find(R.id.tvTimer)).getCurrentTextColor());
        click(R.id.btnPause);
        TimerChallengeViewModel vm = timerViewModel();
        // While paused, 5 s of idling must leave the remaining time unchanged.
        long left = vm.getTimeRemaining().getValue();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(left, (long) vm.getTimeRemaining().getValue());
        click(R.id.btnBack);
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        // This button is expected to resume the clock, so one more second must lower the remaining
        // time.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // Stay: the clock runs again
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(vm.getTimeRemaining().getValue() < left);
        click(R.id.btnBack);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(R.id.cardTimedChallenge));
    }

    @Test
    public void pausedTimeDoesNotCountInTheAverageAnswerTime() {
        openChallengeTab();
        click(R.id.btnTime30);
        click(R.id.btnStart);
        answer(false);                                   // 0.2 s after the note showed
        click(R.id.btnPause);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        click(R.id.btnPause);
        answer(false);                                   // 2.2 s, less the pause (5.2 s with it)
        // Idling past the 30 s limit ends the round and opens the result dialog; (0.2 + 2.2) / 2
        // gives 1.2 s, whereas counting the pause would give (0.2 + 5.2) / 2 = 2.7 s.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("1.2s", ((TextView) resultDialog().getView().findViewById(R.id.tvAvgTime)).getText().toString());
    }

    @Test
    public void dailyChallengeRunsTodaysSettingsOnceAndShowsItsResult() {
        FlameStreak.DailyChallenge today = FlameStreak.Companion.todayChallenge();
        openChallengeTab();
        // The limit is in milliseconds, so it is divided by 1000 to match the "Ns" at the end of
        // the card text.
        assertTrue(text(R.id.dailyDesc).endsWith(" · " + today.getTimeLimit() / 1000 + "s"));
        click(R.id.btnDailyStart);
        TimerChallengeViewModel vm = timerViewModel();
        // The round must take its clef and pitch range from today's challenge.
        assertEquals(today.getClef(), vm.getClef());
        int pitch = vm.getCurrentNote().getValue().getPitch();
        assertTrue(pitch >= today.getRangeLow() && pitch <= today.getRangeHigh());
        answer(true);
        // One second past the limit ends the round, so the result dialog exists for the next line.
        ShadowLooper.idleMainLooper(today.getTimeLimit() + 1000, TimeUnit.MILLISECONDS);
        resultDialog().getView().findViewById(R.id.btnBackToMenu).performClick();
        ShadowLooper.idleMainLooper();
        // After the one correct answer the card reports the result, hides its start button and
        // shows the check mark.
        assertEquals("Done! 1/1 correct (100%)", text(R.id.dailyDesc));
        assertEquals(View.GONE, find(R.id.btnDailyStart).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.dailyCheck).getVisibility());
    }

    @Test
    public void roundEndSavesRecordSubmitsScoreShowsResultAndRetries() {
        // The count is taken first, so the test holds whatever records already exist.
        int records = PracticeRecordRepository.Companion.getInstance(app).records().size();
        finishThirtySecondRound();
        assertEquals(records + 1, PracticeRecordRepository.Companion.getInstance(app).records().size());
        // The score of 1 is stored under the 30 s leaderboard id; -1 is only the default and means
        // nothing was stored.
        assertEquals(1L, app.getSharedPreferences("play_games_scores", 0).getLong("ims.timed.30", -1));
        View result = resultDialog().getView();
        // One right and one wrong answer give 50% of 2.
        assertEquals("50%", ((TextView) result.findViewById(R.id.tvAccuracy)).getText().toString());
        assertEquals("2", ((TextView) result.findViewById(R.id.tvTotalCount)).getText().toString());
        assertTrue(withText(result, "Notes to review: ") != null);
        result.findViewById(R.id.btnRetry).performClick();
        ShadowLooper.idleMainLooper();
        // Retry closes the dialog, resets the counters and starts the timer again.
        assertNull(resultDialog());
        assertEquals("0", text(R.id.tvCorrect));
        assertTrue(timerViewModel().isRunning().getValue());
    }

    @Test
    public void resultSharesTheScoreCardThroughTheFileProvider() {
        finishThirtySecondRound();
        // Clears earlier starts, so the next started activity is the one the share button opened.
        shadowOf(activity).clearNextStartedActivities();
        withText(resultDialog().getView(), "Share score card").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri card = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The chooser wraps a send intent whose stream URI comes from the app's FileProvider
        // authority, and the PNG behind it must be non-empty in the cache's share_cards folder.
        assertEquals("tw.valvaria.ims.fileprovider", card.getAuthority());
        assertTrue(new File(app.getCacheDir(), "share_cards/score_card.png").length() > 0);
    }

    @Test
    public void resultOpensThePlayGamesLeaderboardOfItsTimeLimit() {
        finishThirtySecondRound();
        shadowOf(activity).clearNextStartedActivities();
        withText(resultDialog().getView(), "View leaderboard").performClick();
        ShadowLooper.idleMainLooper();
        Intent board = shadowOf(activity).getNextStartedActivity();
        // The leaderboard opened must be the one for the round's 30 s limit.
        assertEquals("ims.timed.30", board.getStringExtra("leaderboard_id"));
    }

    // ---- the daily check-in ----

    @Test
    public void checkinDialogShowsStreakRewardsCalendarAndButton() {
        openChallengeTab();
        View dialog = openCheckin();
        // A fresh store shows a 0-day streak, the +500 reward and the check-in button.
        assertNotNull(withText(dialog, "0-day check-in streak"));
        assertNotNull(withText(dialog, "+500"));
        assertNotNull(withText(dialog, "Check in"));
        ViewGroup column = (ViewGroup) withText(dialog, "Last 30 days").getParent();
        // The calendar is the sixth child of the column holding the "Last 30 days" label, and it
        // must have one cell per day.
        assertEquals(30, ((android.widget.GridLayout) column.getChildAt(5)).getChildCount());
    }

    @Test
    public void checkingInStoresTheDayGrantsXpAndMarksTheCard() {
        openChallengeTab();
        int xp = ExperienceProgress.Companion.getInstance(app).getTotalXp();
        checkIn();
        // One check-in grants 50 XP and closes the dialog; the consecutive count becomes 1 and the
        // cycle moves on to day 2.
        assertEquals("Checked in! +50 XP", ShadowToast.getTextOfLatestToast());
        assertNull(checkinDialog());
        CheckinStore store = CheckinStore.Companion.getInstance(app);
        assertTrue(store.isCheckedInToday());
        assertEquals(1, store.prefs.getInt("checkin_consecutive", 0));
        assertEquals(2, store.cycleDay());
        assertEquals(xp + 50, ExperienceProgress.Companion.getInstance(app).getTotalXp());
        // The status text is the second child of the block holding the "Daily check-in" label; its
        // leading drawable must be the check mark.
        TextView status = (TextView) ((ViewGroup) ((ViewGroup) withText(find(R.id.rootScrollView), "Daily check-in").getParent())).getChildAt(1);
        assertEquals(R.drawable.ic_check, shadowOf(status.getCompoundDrawablesRelative()[0]).getCreatedFromResId());
    }

    @Test
    public void makeUpYesterdayPlaysTheRewardedAdAndAddsTheDay() {
        CheckinStore store = CheckinStore.Companion.getInstance(app);
        // Only today is stored, with a consecutive count of 1, so yesterday is the missing day to
        // make up.
        store.saveCheckedDates(java.util.List.of(day(0)));
        store.prefs.edit().putInt("checkin_consecutive", 1).apply();
        openChallengeTab();
        View dialog = openCheckin();
        View makeUp = withText(dialog, "Watch an ad to make up yesterday");
        // With no ad loaded, nothing is granted and the button must be enabled again.
        AdManager.Companion.getInstance(app).rewardedAd = null;   // no ad: nothing granted, the button comes back
        makeUp.performClick();
        assertTrue(makeUp.isEnabled());
        AdManager.Companion.getInstance(app).loadRewardedAd();
        // Idling lets the ad load before the second tap.
        ShadowLooper.idleMainLooper();
        int xp = ExperienceProgress.Companion.getInstance(app).getTotalXp();
        makeUp.performClick();
        ShadowLooper.idleMainLooper();
        // The made-up day is stored, the count rises to 2, 50 XP are granted and the dialog
        // closes.
        assertTrue(store.checkedDates().contains(day(-1)));
        assertEquals(2, store.prefs.getInt("checkin_consecutive", 0));
        assertEquals(xp + 50, ExperienceProgress.Companion.getInstance(app).getTotalXp());
        assertNull(checkinDialog());
    }

    @Test
    public void missedDayResetsCountCycleWrapsWithShieldAndMilestonesPayOnce() {
        CheckinStore store = CheckinStore.Companion.getInstance(app);
        // The last check-in was two days ago, which breaks the streak; cycle position 7 and a
        // total of 29 set up the wrap and the 30-day milestone.
        store.saveCheckedDates(java.util.List.of(day(-2)));
        store.prefs.edit().putInt("checkin_consecutive", 5).putInt("checkin_cyclePosition", 7)
                .putInt("checkin_total", 29).apply();
        int shields = ShieldStore.Companion.getInstance(app).shieldCount();
        int xp = ExperienceProgress.Companion.getInstance(app).getTotalXp();
        openChallengeTab();
        checkIn();
        assertEquals(1, store.prefs.getInt("checkin_consecutive", 0));
        assertEquals(1, store.cycleDay());
        assertEquals(shields + 1, ShieldStore.Companion.getInstance(app).shieldCount());
        // The total reaches 30, so the 500 cycle reward and the THIRTY_DAYS bonus are both paid,
        // along with one shield.
        assertEquals(xp + 500 + managers.CheckinMilestone.THIRTY_DAYS.bonusXp, ExperienceProgress.Companion.getInstance(app).getTotalXp());
        // Storing only yesterday makes today's second check-in count as the next day in a row.
        store.saveCheckedDates(java.util.List.of(day(-1)));   // the next day
        checkIn();
        assertEquals(2, store.prefs.getInt("checkin_consecutive", 0));
        assertEquals(31, store.prefs.getInt("checkin_total", 0));
        // The total is now 31, and only the plain 50 XP is added, so the milestone is not paid
        // twice.
        assertEquals(xp + 500 + managers.CheckinMilestone.THIRTY_DAYS.bonusXp + 50,
                ExperienceProgress.Companion.getInstance(app).getTotalXp());
    }

    // ---- helpers ----

    private void openChallengeTab() {
        // Each call builds a new activity; the nav item is clicked and the looper idled, so the
        // tab's screen is the primary fragment afterwards.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.navigation_challenge).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void finishThirtySecondRound() {
        openChallengeTab();
        click(R.id.btnTime30);
        click(R.id.btnStart);
        answer(true);
        answer(false);
        // Two answers take 4 s, and 31 more seconds pass the 30 s limit, so the result dialog is
        // showing.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
    }

    /** Presses the key of the note on the staff, or a key of another letter. */
    private void answer(boolean correct) {
        MusicNote target = timerViewModel().getCurrentNote().getValue();
        // A wrong answer keeps the pitch but changes the letter: D when the target is C, otherwise
        // C.
        MusicNote pressed = correct ? target
                : new MusicNote(target.getPitch(), target.getNoteName() == NoteName.C ? NoteName.D : NoteName.C, 4, Accidental.NATURAL);
        PianoKeyboardView keyboard = (PianoKeyboardView) find(R.id.keyboardView);
        // The listener is called directly, so touch geometry plays no part and the key's rectangle
        // can stay empty.
        keyboard.getOnKeyPressListener().onKeyPressed(new PianoKey(pressed, false, new RectF(), false, false, null));
        // Each answer moves the clock 2 s, which the timed tests count into their elapsed time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private Fragment screen() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private TimerChallengeViewModel timerViewModel() {
        // A ViewModelProvider on the same owner returns the instance the screen already uses, not
        // a new one.
        return new ViewModelProvider(screen()).get(TimerChallengeViewModel.class);
    }

    private DialogFragment resultDialog() {
        // null when no result dialog is showing.
        return (DialogFragment) screen().getChildFragmentManager().findFragmentByTag("timer_result");
    }

    private DialogFragment checkinDialog() {
        return (DialogFragment) screen().getParentFragmentManager().findFragmentByTag("checkin_dialog");
    }

    private View openCheckin() {
        ((View) withText(find(R.id.rootScrollView), "Daily check-in").getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper();
        // Throws NullPointerException if the tap did not open the check-in dialog.
        Dialog dialog = checkinDialog().getDialog();
        return dialog.getWindow().getDecorView();
    }

    private void checkIn() {
        View button = withText(openCheckin(), "Check in");
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String day(int offset) {
        // The offset is in whole 24-hour steps from now, formatted as CheckinStore stores dates;
        // day(-1) is yesterday.
        return CheckinStore.formatDate(new java.util.Date(System.currentTimeMillis() + offset * 86_400_000L));
    }

    private View find(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private void click(int id) {
        find(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String firstText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        // Follows only first children, so it returns the first TextView down the leftmost branch,
        // or null for an empty group.
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) return firstText(((ViewGroup) view).getChildAt(0));
        return null;
    }

    /** The first view under root whose text starts with the given text. */
    private static View withText(View root, String text) {
        // Prefix match, searched depth-first; this lets a label with a number after it, such as
        // "Notes to review: ", be found.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
