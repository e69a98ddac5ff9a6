/*
 * Drives the practice tab end to end through MainActivity on an 800 by 1280 dp screen at SDK 35.
 * Notes are answered by dispatching touch events at the computed rectangle of a matching piano
 * key. Results are read from labels, the fragment's view model, and the singletons holding XP,
 * weak notes, review cards, daily usage, practice records and leaderboard totals. Setup clears the
 * cached default AndroidViewModelFactory and marks onboarding done; each test then calls open to
 * start the activity and take the PracticeFragment from the nav host. Analytics events are found
 * in Robolectric's captured log, and the share tests send chosen apps to CertShareChosenReceiver
 * and check the channel it logs.
 */
package tw.valvaria.ims.views.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import core.SrsCard;
import core.SrsRepository;
import managers.ExperienceProgress;
import services.LeaderboardService;
import services.PracticeRecordRepository;
import services.WeakNoteHolder;
import tw.valvaria.ims.MainActivity;
import tw.valvaria.ims.R;
import tw.valvaria.ims.models.ClefType;
import tw.valvaria.ims.models.MusicNote;
import tw.valvaria.ims.models.PracticeSettings;
import tw.valvaria.ims.services.CertShareChosenReceiver;
import tw.valvaria.ims.views.keyboard.KeyboardLayout;
import tw.valvaria.ims.views.keyboard.PianoKey;
import tw.valvaria.ims.views.keyboard.PianoKeyboardView;
import viewmodels.PracticeViewModel;

/** The practice tab, driven like a user on a tablet-size screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h1280dp")
public class PracticeFragmentTest {

    /**
     * Set in setUp; the remaining fields are set by open, which every test calls before touching
     * the UI.
     */
    private Context context;
    /**
     * Kept so tests can pause, stop and resume the activity later.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PracticeFragment fragment;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The default view-model factory keeps the first test's application; one app per process
        // in the field, so it is forgotten here.
        Field cached = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        // The field is private and static, so access is forced and null is passed as the instance.
        cached.setAccessible(true);
        cached.set(null, null);
        // Without this the app would start in onboarding instead of the practice tab.
        PracticeSettings.getInstance(context).setHasCompletedOnboarding(true);
    }

    /** Starts the app: the practice drill is its first tab. */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs queued work so the nav host has attached its start destination before it is read.
        ShadowLooper.idleMainLooper();
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The primary navigation fragment is the practice tab, the app's first destination.
        fragment = (PracticeFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private PracticeViewModel vm() {
        // Returns the fragment's existing view model on each call, so every read sees live state.
        return new ViewModelProvider(fragment).get(PracticeViewModel.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Touches the piano key that has this note's name and accidental. */
    private void press(MusicNote note) {
        PianoKeyboardView kb = activity.findViewById(R.id.keyboardView);
        // Key rectangles are computed for the view's current size, from (0,0) to its width and
        // height, as the touch events need.
        KeyboardLayout.KeyLayout keys = kb.getLayout().calculateKeys(new RectF(0, 0, kb.getWidth(), kb.getHeight()));
        List<PianoKey> all = new ArrayList<>(keys.getBlackKeys());
        all.addAll(keys.getWhiteKeys());
        for (PianoKey k : all) {
            // The first key in the list with the same name and accidental is pressed; its octave
            // is not compared.
            if (k.getNote().getNoteName() == note.getNoteName() && k.getNote().getAccidental() == note.getAccidental()) {
                // Black keys are touched at their centre; white keys 2 px above their bottom edge,
                // lower on the key than a black key's centre.
                float y = k.isBlack() ? k.getRect().centerY() : k.getRect().bottom - 2;
                long t = SystemClock.uptimeMillis();
                // Down and up at the same moment and point make a single tap.
                kb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, k.getRect().centerX(), y, 0));
                kb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, k.getRect().centerX(), y, 0));
                return;
            }
        }
        // No key on the keyboard matches the note, so the test fails with the note's name.
        throw new AssertionError("no key for " + note.getDisplayName());
    }

    /** A key of another name than the note: the first (step 0) or second (step 1) of C4, D4, E4. */
    private MusicNote wrongFor(MusicNote note, int step) {
        // For a C, the others are D4 and E4, so step 0 is D4 and step 1 is E4. For any other name,
        // C4 comes first, so step 0 is C4.
        List<MusicNote> others = new ArrayList<>();
        for (int pitch : new int[]{60, 62, 64}) {
            MusicNote other = MusicNote.Companion.fromPitch(pitch, false);
            if (other.getNoteName() != note.getNoteName()) others.add(other);
        }
        return others.get(step);
    }

    private void answerRight() {
        press(vm().currentNote.getValue());
        // Runs tasks posted up to one second ahead, so the move to the next note the tests expect
        // has happened.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private boolean shown(String text) {
        // Searches the whole window, so prompts and overlays outside the fragment count too.
        return find(activity.getWindow().getDecorView(), text);
    }

    private static boolean find(View v, String text) {
        // A substring match, so a label only has to contain the text.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (find(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private List<String> events(String name) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // The name must be followed by a space, which starts the parameters, or end the
            // message, so an event whose name only begins with this name is not counted.
            if (item.msg.startsWith("event " + name + " ") || item.msg.equals("event " + name)) found.add(item.msg);
        }
        return found;
    }

    @Test
    public void openingShowsANoteOfTheClefWithLevelAndGoal() {
        open();
        MusicNote note = vm().currentNote.getValue();
        // The first note comes from the pool of the saved clef.
        assertTrue(PracticeSettings.getInstance(context).currentNotePool().contains(note));
        PianoKeyboardView kb = activity.findViewById(R.id.keyboardView);
        // The keyboard shows octaves 3 to 4.
        assertEquals(3, kb.getLayout().getOctaveRange().getFirst());
        assertEquals(4, kb.getLayout().getOctaveRange().getLast());
        assertEquals("Lv.1", text(R.id.tvLevel));
        assertEquals("Treble", text(R.id.clefButton));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dailyGoalBg).getVisibility());
        // The streak label stays hidden until the first correct answer.
        assertEquals(View.GONE, activity.findViewById(R.id.streakLabel).getVisibility());
    }

    @Test
    public void rightKeyScoresAndMovesOnWrongKeyCountsOncePerNote() {
        open();
        MusicNote first = vm().currentNote.getValue();
        press(first);
        assertEquals("1", text(R.id.correctLabel));
        assertEquals(first.displayNameForNaming("letter"), text(R.id.noteNameLabel));
        assertEquals(60, ExperienceProgress.Companion.getInstance(context).getTotalXp()); // 10 + daily 50
        // The streak label becomes visible at 1 after one right key.
        assertEquals("1", text(R.id.streakLabel));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MusicNote second = vm().currentNote.getValue();
        assertNotNull(second);

        // Moves the usage timer's start 5 s back, so the usage recorded later counts at least 5 s,
        // as the last assertion checks.
        vm().usageTimerStart -= 5000;   // 5 s of use since the first key
        press(wrongFor(second, 0));
        // The same wrong key twice counts as one error, so the label stays at 1.
        press(wrongFor(second, 0));
        assertEquals("1", text(R.id.errorLabel));
        // A different wrong key counts again, making 2.
        press(wrongFor(second, 1));
        assertEquals("2", text(R.id.errorLabel));
        assertEquals(0, ExperienceProgress.Companion.getInstance(context).currentCombo);
        // A wrong key does not advance the note.
        assertEquals(second, vm().currentNote.getValue());
        tw.valvaria.ims.services.WeakNoteService.WeakNote weak = WeakNoteHolder.Companion.getInstance(context).getWeakNotes(ClefType.TREBLE).get(0);
        // The weak-note count is 3, one per wrong press, even though the label counted 2.
        assertEquals(SrsRepository.keyFor(second, ClefType.TREBLE) + " 3", weak.getKey() + " " + weak.getErrorCount());
        assertTrue(core.DailyUsageStore.Companion.getInstance(context).prefs.getInt("daily_used_seconds", 0) >= 5);
    }

    @Test
    public void clefButtonCyclesTrebleBassMixedAndSavesIt() {
        open();
        activity.findViewById(R.id.clefButton).performClick();
        // Each click moves to the next clef, saves it and draws a new note from that clef's pool.
        assertEquals("Bass", text(R.id.clefButton));
        assertEquals(ClefType.BASS, PracticeSettings.getInstance(context).getClefType());
        assertTrue(PracticeSettings.getInstance(context).currentNotePool().contains(vm().currentNote.getValue()));
        activity.findViewById(R.id.clefButton).performClick();
        assertEquals("Mixed", text(R.id.clefButton));
        activity.findViewById(R.id.clefButton).performClick();
        // After Mixed the cycle returns to Treble.
        assertEquals(ClefType.TREBLE, PracticeSettings.getInstance(context).getClefType());
    }

    @Test
    public void wrongAnswersOfANewUserBecomeReviewCardsWhoseSessionReschedulesThem() {
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.srsReviewCard).getVisibility());
        // The two notes missed while still a new user, later expected as review cards.
        List<MusicNote> missed = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // A weak note's key has no octave, so the second miss needs a note of another name.
            while (i == 1 && SrsRepository.keyFor(vm().currentNote.getValue(), ClefType.TREBLE)
                    .equals(SrsRepository.keyFor(missed.get(0), ClefType.TREBLE))) answerRight();
            MusicNote note = vm().currentNote.getValue();
            missed.add(note);
            // A miss, then the right key so the drill moves on.
            press(wrongFor(note, 0));
            answerRight();
        }
        while (PracticeSettings.getInstance(context).isNewUser()) answerRight();
        // Pausing and resuming refreshes the screen so the review card is rebuilt from the due
        // cards.
        controller.pause().resume();
        assertTrue(text(R.id.srsReviewCard).startsWith("2 notes due"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.srsReviewCard).getVisibility());

        // A miss gives a 3-day card, due today; as if reviewed twice already, the next interval is 3 x 2.5.
        SrsRepository srs = SrsRepository.Companion.getInstance(context);
        String first = SrsRepository.keyFor(missed.get(0), ClefType.TREBLE), second = SrsRepository.keyFor(missed.get(1), ClefType.TREBLE);
        // Copied into a mutable map so one card can be edited and saved back.
        java.util.Map<String, SrsCard> cards = new java.util.LinkedHashMap<>(srs.loadCards());
        assertEquals(3, cards.get(first).intervalDays);
        cards.get(first).reps = 2;
        // Saved under the same key in the repository's own Gson format, so loadCards reads the
        // edited card.
        srs.prefs.edit().putString("srs_schedule", srs.gson.toJson(cards)).apply();

        // Starts the review session; the card hides while it runs.
        activity.findViewById(R.id.srsReviewCard).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.srsReviewCard).getVisibility());
        for (int i = 0; i < 2; i++) {
            // Each note asked in the session is one of the two due cards.
            assertTrue(cards.containsKey(SrsRepository.keyFor(vm().currentNote.getValue(), ClefType.TREBLE)));
            answerRight();
        }
        // 3 × 2.5 = 7.5 days, stored as 8.
        assertEquals(8, srs.loadCards().get(first).intervalDays);
        // The second card, not edited, moves only to a 1-day interval.
        assertEquals(1, srs.loadCards().get(second).intervalDays);
        assertEquals(0, srs.getDueCount());
        // Only the edited card graduates, so one event.
        assertEquals(1, events("srs_note_graduated").size());
    }

    @Test
    public void leavingShowsTheSummaryAndSavesTheSession() {
        open();
        answerRight();
        press(wrongFor(vm().currentNote.getValue(), 0));
        // Pausing ends the session: the summary dialog is added and the session is saved.
        controller.pause();
        DialogFragment summary = (DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("session_summary");
        // The dialog fragment is looked up before idling; idling then lets it build its view.
        ShadowLooper.idleMainLooper();
        // One right and one wrong answer give 50%.
        assertTrue(find(summary.getDialog().getWindow().getDecorView(), "50%"));
        assertEquals(1, PracticeRecordRepository.Companion.getInstance(context).records().size());
        assertEquals(1, PracticeRecordRepository.Companion.getInstance(context).records().get(0).getErrorCount());
        assertEquals(1, LeaderboardService.Companion.getInstance(context).prefs.getInt("leaderboard_weeklyCorrect", 0));
        // The session count starts again at 0 after saving.
        assertEquals(0, vm().getSessionCount());
    }

    @Test
    public void oneShotPromptsAppearOnce() {
        // A goal of 2, so the second right answer reaches it.
        PracticeSettings.getInstance(context).setDailyGoal(2);
        open();
        answerRight();
        assertTrue(shown("First Correct"));
        answerRight();
        assertTrue(shown("Daily goal reached!"));
        // Brings the run of right answers to 20, the streak that triggers the challenge prompt.
        for (int i = 2; i < 20; i++) answerRight();
        assertTrue(shown("20 in a row! Ready for Challenge Mode?"));
        // The prompt is logged exactly once.
        assertEquals(1, events("challenge_mode_prompted").size());
        // Alternates between two wrong keys, since the same wrong key twice in a row counts only
        // once.
        for (int i = 0; i < 30; i++) press(wrongFor(vm().currentNote.getValue(), i % 2));
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Try it on the challenge prompt moves to the challenge tab.
        findButton(activity.getWindow().getDecorView(), "Try it").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.navigation_challenge, NavHostFragment.findNavController(fragment).getCurrentDestination().getId());
    }

    @Test
    public void levelDisplayOpensTheXpPanel() {
        // Seeded before open so the level display starts from 150 XP.
        ExperienceProgress.Companion.getInstance(context).prefs.edit().putInt("xp_totalXP", 150).apply();
        open();
        activity.findViewById(R.id.levelContainer).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment panel = (DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("xp_progress_panel");
        assertTrue(find(panel.getDialog().getWindow().getDecorView(), "Lv.2"));
        assertTrue(find(panel.getDialog().getWindow().getDecorView(), "150 XP – 25% of the way to Lv.3"));
    }

    @Test
    public void levelUpShowsTheCertificateWhoseShareReportsTheChannel() throws Exception {
        // 95 plus the 60 a first right answer earns in the scoring test gives 155, past the 150
        // the XP panel test shows as Lv.2.
        ExperienceProgress.Companion.getInstance(context).prefs.edit().putInt("xp_totalXP", 95).apply();
        open();
        answerRight();
        assertTrue(shown("Level up!"));
        // Advances three seconds, after which the certificate dialog is expected.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        DialogFragment cert = (DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("certification_card");
        View share = findButton(cert.getDialog().getWindow().getDecorView(), "Share");
        share.performClick();
        // Share starts a chooser wrapping an intent whose stream extra holds a URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNotNull(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class));

        // The chooser answers through the callback with the app that was picked.
        PendingIntent callback = PendingIntent.getBroadcast(context, 0, new Intent(context, CertShareChosenReceiver.class),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // FLAG_NO_CREATE only returns the PendingIntent the share already created; sending it with
        // a chosen component plays the chooser's reply.
        callback.send(context, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.xingin.xhs", "X")));
        ShadowLooper.idleMainLooper();
        List<String> logged = events("cert_card_share_completed");
        assertEquals(1, logged.size());
        // The logged line carries the level, its tier and the channel the receiver mapped the
        // chosen app to.
        assertTrue(logged.get(0), logged.get(0).contains(" level=2 level_tier=BEGINNER ") && logged.get(0).contains("share_channel=xiaohongshu"));
    }

    @Test
    public void anAppLeftDuringTheLevelUpOverlayShowsTheCertificateOnReturn() {
        ExperienceProgress.Companion.getInstance(context).prefs.edit().putInt("xp_totalXP", 95).apply();
        open();
        answerRight();
        assertTrue(shown("Level up!"));
        // The activity is stopped while the overlay's three seconds pass.
        controller.pause().stop();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        controller.start().resume();
        ShadowLooper.idleMainLooper();
        DialogFragment cert = (DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("certification_card");
        // On return the certificate dialog is showing even though its time passed while the app
        // was away.
        assertTrue(cert.getDialog().isShowing());
    }

    /**
     * Unlike find, this needs a Button whose text is equal, not merely containing, and returns the
     * view.
     */
    private static View findButton(View v, String text) {
        if (v instanceof android.widget.Button && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findButton(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void receiverMapsTheChosenAppToAChannelOncePerShare() {
        // Each row holds a share id, the chosen app's package and class, and the channel expected.
        // One package maps to two channels by class (rows a and b), unrecognised packages give
        // more, and no component gives unknown.
        String[][] cases = {
            {"a", "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI", "wechat_timeline"},
            {"b", "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", "wechat"},
            {"c", "com.xingin.xhs", "X", "xiaohongshu"},
            {"d", "com.google.android.apps.photos", "X", "save_image"},
            {"e", "com.android.documentsui", "X", "save_image"},
            {"f", "org.example.chat", "X", "more"},
            {"f", "org.example.chat", "X", "more"},      // the same share again: not reported
            {"g", null, null, "unknown"},
        };
        for (String[] c : cases) {
            // A fresh receiver for each case, so the repeat of share id f is skipped by its id and
            // not by anything held in one instance.
            new CertShareChosenReceiver().onReceive(context, new Intent()
                .putExtra("tw.valvaria.ims.extra.SHARE_ID", c[0])
                .putExtra("tw.valvaria.ims.extra.LEVEL", 2)
                .putExtra("tw.valvaria.ims.extra.LEVEL_TIER", "BEGINNER")
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, c[1] == null ? null : new ComponentName(c[1], c[2])));
        }
        List<String> logged = events("cert_card_share_completed");
        // Eight cases and seven events: the repeated share is not reported.
        assertEquals(7, logged.size());
        // Because the repeat was dropped, the seventh event belongs to case g.
        assertTrue(logged.get(6).contains("share_channel=unknown "));
        // The trailing space in the pattern requires the whole channel value, so save_image cannot
        // match a longer value.
        for (int i = 0; i < 6; i++) assertTrue(logged.get(i), logged.get(i).contains("share_channel=" + cases[i][3] + " "));
    }
}
