/*
 * Robolectric tests of the app's singleton stores and of StaffView, all against the application
 * context. Each test seeds a store's SharedPreferences keys directly, then checks what the store
 * derives: XP levels, the day streak with shields, SRS due cards, weak-note ranking, today's
 * practice snapshot with one-time achievements, and the staff's correct-answer callback.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import core.SrsCard;
import core.SrsRepository;
import managers.ExperienceProgress;
import managers.ShieldStore;
import tw.valvaria.ims.models.AchievementType;
import tw.valvaria.ims.models.ClefType;
import tw.valvaria.ims.models.MusicNote;
import tw.valvaria.ims.models.PlayerLevel;
import tw.valvaria.ims.models.PracticeRecord;
import tw.valvaria.ims.services.WeakNoteService.WeakNote;
import tw.valvaria.ims.views.staff.StaffView;

@RunWith(RobolectricTestRunner.class)
public class SharedStoresTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void levelsStartAtGrowingXpThresholds() {
        ExperienceProgress xp = ExperienceProgress.Companion.getInstance(context);
        List<Object> levelUps = new ArrayList<>();
        // The listener is a Kotlin function type, so it returns Unit; each level-up adds the level
        // and then its tier.
        xp.levelUpListener = (level, tier) -> { levelUps.add(level); levelUps.add(tier); return kotlin.Unit.INSTANCE; };
        xp.prefs.edit().putInt("xp_totalXP", 99).apply();
        assertEquals(1, xp.getCurrentLevel());
        // Expected to be 99 of the 100 XP that level 1 spans.
        assertEquals(0.99, xp.getProgress(), 1e-9);
        xp.addXp(1, "test");
        assertEquals(2, xp.getCurrentLevel());
        assertEquals(List.of(2, PlayerLevel.BEGINNER), levelUps);
        xp.addXp(499, "test");   // 599: level 3 runs from 300 to 600
        assertEquals(3, xp.getCurrentLevel());
        xp.addXp(1, "test");
        assertEquals(4, xp.getCurrentLevel());
        // Three level-ups, to 2, 3 and 4, at two entries each.
        assertEquals(6, levelUps.size());
    }

    @Test
    public void streakRollsOverByDayAndShieldsCoverMissedDays() {
        FlameStreak streak = FlameStreak.Companion.getInstance(context);
        // A four-day streak last practised one day back, so today's practice extends it.
        streak.prefs.edit().putInt("streak_days", 4).putLong("streak_last_practice_date", FlameStreak.dayKey(-1)).apply();
        streak.recordPractice();
        // A second practice on the same day leaves the streak at 5.
        streak.recordPractice();
        assertEquals(5, streak.getCurrentStreak());
        assertEquals(FlameStreak.dayKey(0), streak.prefs.getLong("streak_last_practice_date", 0L));

        ShieldStore shields = ShieldStore.Companion.getInstance(context);
        shields.prefs.edit().putInt("flame_shieldCount", 2).apply();
        streak.prefs.edit().putLong("streak_last_practice_date", FlameStreak.dayKey(-3)).apply();
        streak.checkAndResetStreak();   // two days missed, two shields used
        assertEquals(5, streak.getCurrentStreak());
        assertEquals(0, shields.shieldCount());
        streak.prefs.edit().putLong("streak_last_practice_date", FlameStreak.dayKey(-2)).apply();
        // With no shields left, the missed day between dayKey(-2) and today resets the streak to
        // 0; the next practice starts it again at 1.
        streak.checkAndResetStreak();
        assertEquals(0, streak.getCurrentStreak());
        streak.recordPractice();
        assertEquals(1, streak.getCurrentStreak());
    }

    @Test
    public void srsCountsCardsDueTodayOrEarlier() {
        SrsRepository srs = SrsRepository.Companion.getInstance(context);
        Calendar cal = Calendar.getInstance();
        // Today as an integer of the form year * 10000 + month * 100 + day, the same shape as the
        // card due dates below.
        int today = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
        MusicNote cSharp = MusicNote.Companion.fromPitch(61, false);
        Map<String, SrsCard> cards = new LinkedHashMap<>();
        cards.put("a", new SrsCard("a", "TREBLE", 1, today));
        cards.put("b", new SrsCard("b", "TREBLE", 3, today + 1));
        cards.put("c", new SrsCard("c", "BASS", 1, 20200101));
        srs.prefs.edit().putString("srs_schedule", srs.gson.toJson(cards)).apply();
        // Card a is due today and card c long past, while b falls due tomorrow, so 2 are due.
        assertEquals(2, srs.getDueCount());
        assertEquals(2.5, srs.loadCards().get("b").ease, 0);
        // The key joins clef, note name and accidental with colons.
        assertEquals("TREBLE:C:SHARP", SrsRepository.keyFor(cSharp, ClefType.TREBLE));
    }

    @Test
    public void weakNotesKeepAccuracyAndRankTheWeakest() {
        WeakNoteHolder holder = WeakNoteHolder.Companion.getInstance(context);
        MusicNote c = MusicNote.Companion.fromPitch(60, false);
        MusicNote d = MusicNote.Companion.fromPitch(62, false);
        holder.recordAnswer(c, ClefType.TREBLE, false);
        holder.recordAnswer(c, ClefType.TREBLE, false);
        holder.recordAnswer(c, ClefType.TREBLE, true);
        holder.recordCorrect(c, ClefType.TREBLE);   // works off one of the two errors
        holder.recordAnswer(d, ClefType.TREBLE, false);
        WeakNote cStats = holder.getWeakNotes().get(WeakNoteHolder.noteKey(c, ClefType.TREBLE));
        // Only the three recordAnswer calls count as attempts, and with one miss worked off C
        // stands at 2 right of 3.
        assertEquals(3, cStats.getTotalAttempts());
        assertEquals(2.0 / 3, cStats.getAccuracy(), 1e-9);
        List<WeakNote> weakest = holder.topWeakNotes(5, ClefType.TREBLE);
        // D, with no right answers, ranks weaker than C at two thirds; the bass clef has no
        // entries because every answer was on treble.
        assertEquals(List.of("D", "C"), List.of(weakest.get(0).getNoteNameRaw(), weakest.get(1).getNoteNameRaw()));
        assertTrue(holder.getWeakNotes(ClefType.BASS).isEmpty());
    }

    @Test
    public void todaysSnapshotAndAchievementsCountOnlyOnce() {
        PracticeRecordRepository records = PracticeRecordRepository.Companion.getInstance(context);
        records.addRecord(new PracticeRecord("old", System.currentTimeMillis() - 8 * 86_400_000L, "TREBLE", 9, 9, 0L));
        records.addRecord(new PracticeRecord("now", System.currentTimeMillis(), "BASS", 7, 1, 0L));
        // Only the record from now falls on today, and the eight-day-old one is left out of the
        // recent list.
        assertEquals(7, records.getSnapshot().todayCount);
        assertEquals(1, records.recentRecords().size());

        AchievementService achievements = AchievementService.Companion.getInstance(context);
        List<AchievementType> unlocked = new ArrayList<>();
        achievements.checkAchievements(1, 0, 3, ClefType.TREBLE, null).forEach(a -> unlocked.add(a.getType()));
        assertEquals(List.of(AchievementType.FIRST_CORRECT, AchievementType.STREAK_3), unlocked);
        // The same arguments again unlock nothing, so each achievement is reported once.
        assertTrue(achievements.checkAchievements(1, 0, 3, ClefType.TREBLE, null).isEmpty());
    }

    @Test
    public void staffDrawsTheNoteAndCallsBackAfterTheCorrectAnimation() {
        StaffView staff = new StaffView(context, null, 0);
        staff.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // A real size is needed, since onDraw draws nothing while the height is 0.
        staff.layout(0, 0, 600, 300);
        staff.showNote(MusicNote.Companion.fromPitch(41, false), ClefType.MIXED, true);
        boolean[] ended = {false};
        // This cancels the fade-in that showNote just started.
        staff.animateCorrect(Color.GREEN, List.of(Color.RED, Color.BLUE), () -> { ended[0] = true; return kotlin.Unit.INSTANCE; });
        staff.draw(new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)));
        // The 450 ms animation only moves when the main looper advances.
        assertFalse(ended[0]);
        // Idling one second runs the animator to its end, which calls onEnd.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ended[0]);
    }
}
