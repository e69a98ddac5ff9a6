/*
 * Drives the leaderboard screen through the real activity under Robolectric. Before each test, two
 * player entries are written straight into the leaderboard service's Firestore collection. The
 * user's display name and one practice record are then stored and uploaded, and the app is started
 * past onboarding and navigated to the leaderboard. Tests read the screen's visible texts in order
 * through the statistics test's helpers and check ranking, period switching, the analytics log and
 * that a later upload replaces the user's row. Every click or navigation is followed by idling the
 * main looper, so queued fragment transactions and posted callbacks have run before views are
 * read.
 */
package tw.valvaria.ims.views.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.navigation.fragment.NavHostFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import services.LeaderboardService;
import services.PracticeRecordRepository;
import tw.valvaria.ims.MainActivity;
import tw.valvaria.ims.R;
import tw.valvaria.ims.models.LeaderboardEntry;
import tw.valvaria.ims.models.PracticeRecord;
import tw.valvaria.ims.models.PracticeSettings;
import tw.valvaria.ims.views.statistics.StatisticsScreenTest;

/** The leaderboard opened from the challenge menu, with two other players and the user (5 correct today). */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardScreenTest {

    /**
     * The Robolectric application, passed to every service singleton and so shared by setup and
     * the screen.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * Root view of the leaderboard fragment, set by openLeaderboard and reset whenever it is
     * called again.
     */
    private View screen;

    @Before
    public void playersAndUser() {
        // The same singleton the screen reads later, so entries written through it are what the
        // screen loads.
        LeaderboardService service = LeaderboardService.Companion.getInstance(context);
        // From the assertions, Today shows the seventh constructor value (9 for Ann, 2 for Bob)
        // and This week the fourth (10 against Bob's 50).
        service.firestore.collection(service.collectionName).document("ann")
                .set(new LeaderboardEntry("ann", "Ann", 3, 10, 0, 400, 9, 4, "", 0L).toMap());
        // Bob is last today but first this week, so switching the period visibly reorders the
        // rows.
        service.firestore.collection(service.collectionName).document("bob")
                .set(new LeaderboardEntry("bob", "Bob", 20, 50, 0, 900, 2, 8, "", 0L).toMap());
        // the name set in Settings and a practice session, then the practice screen's upload
        service.prefs.edit().putString("leaderboard_displayName", "Mia").apply();
        // Five correct answers recorded now, which become the user's today value and place Mia
        // between Ann's 9 and Bob's 2.
        PracticeRecordRepository.Companion.getInstance(context).addRecord(
                new PracticeRecord("s1", System.currentTimeMillis(), "TREBLE", 5, 1, 60_000L));
        service.upload(context);
        // Lets whatever the upload posted to the main looper finish before the activity starts and
        // queries.
        shadowOf(Looper.getMainLooper()).idle();

        // Marks onboarding done so MainActivity opens on its tabs.
        PracticeSettings.getInstance(context).setHasCompletedOnboarding(true);
        // setup() drives the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openLeaderboard();
    }

    /**
     * Opens the challenge tab and then the leaderboard card, and keeps the root view of the
     * destination shown. It is called again after data changes so the screen loads afresh.
     */
    private void openLeaderboard() {
        activity.findViewById(R.id.navigation_challenge).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The title is found by text anywhere under the nav host; its grandparent is the clickable
        // card.
        View title = StatisticsScreenTest.find(activity.findViewById(R.id.nav_host_fragment), "Leaderboard");
        ((View) title.getParent().getParent()).performClick();   // the menu's leaderboard card
        shadowOf(Looper.getMainLooper()).idle();
        // The primary navigation fragment of the nav host is the destination now on screen.
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        screen = host.getChildFragmentManager().getPrimaryNavigationFragment().requireView();
    }

    @Test
    public void showsTodaysTopEntriesInOrderWithTheUserMarked() {
        List<String> shown = StatisticsScreenTest.texts(screen);
        // Anchors on Ann's name: the text just before it is her rank label, and nine texts from
        // there cover three rows of rank, name and value.
        int ann = shown.indexOf("Ann");
        assertEquals(List.of("#1", "Ann", "9", "#2", "Mia (You)", "5", "#3", "Bob", "2"), shown.subList(ann - 1, ann + 8));
    }

    @Test
    public void switchingThePeriodReloadsByItsFieldAndLogsTheView() {
        // The weekly pill: rows are re-sorted by the weekly value, putting Bob's 50 ahead of Ann's
        // 10.
        StatisticsScreenTest.find(screen, "This week").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = StatisticsScreenTest.texts(screen);
        int bob = shown.indexOf("Bob");
        assertEquals(List.of("#1", "Bob", "50", "#2", "Ann", "10"), shown.subList(bob - 1, bob + 5));
        // Analytics calls are read back from Robolectric's captured log under this tag; the
        // message names the weekly field as the tab.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("event leaderboard_viewed tab=weeklyXP")));

        // a reply for a pill left before it came is dropped: the first list shown is today's
        StatisticsScreenTest.find(screen, "This week").performClick();
        StatisticsScreenTest.find(screen, "Today").performClick();
        // The fourth child of the screen root is taken as the list; this depends on the layout's
        // child order.
        View list = ((ViewGroup) screen).getChildAt(3);
        // Runs main-looper tasks one at a time, at most 100, and stops as soon as the list turns
        // visible, so what is read next is the first list shown.
        for (int i = 0; i < 100 && list.getVisibility() != View.VISIBLE; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        shown = StatisticsScreenTest.texts(screen);
        // The top row is Ann with today's 9, not Bob's weekly 50, so the weekly reply was not
        // rendered.
        assertEquals(List.of("#1", "Ann", "9"), shown.subList(shown.indexOf("#1"), shown.indexOf("#1") + 3));
    }

    @Test
    public void whatThePracticeScreenUploadsBecomesTheUsersRow() {
        // Opens the Settings tab so its display-name field exists.
        activity.findViewById(R.id.navigation_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.et_display_name)).setText("Max");
        // Eight more correct answers today, added to the earlier five, give the 13 expected below.
        PracticeRecordRepository.Companion.getInstance(context).addRecord(
                new PracticeRecord("s2", System.currentTimeMillis(), "TREBLE", 8, 0, 60_000L));
        // Uploads before reopening so the freshly loaded screen sees the new totals.
        LeaderboardService.Companion.getInstance(context).upload(context);
        openLeaderboard();
        List<String> shown = StatisticsScreenTest.texts(screen);
        // At 13 the user now outranks Ann's 9, and the row carries the new name.
        assertEquals(List.of("#1", "Max (You)", "13", "#2", "Ann"), shown.subList(shown.indexOf("#1"), shown.indexOf("#1") + 5));
    }
}
