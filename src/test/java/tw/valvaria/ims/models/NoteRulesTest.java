/*
 * Robolectric tests of the note model's rules, with pitches as MIDI numbers (60 is C4). They check
 * which notes a clef, a sharps flag and a range give, and which clef MIXED uses for a note. They
 * also check exam and level lookup, including null for a grade or level that does not exist. The
 * settings-driven pool needs an Application for PracticeSettings, which is why the runner is
 * Robolectric. names renders a list as "[C4, D4]" so a whole pool is compared in one assertion.
 */
package tw.valvaria.ims.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import kotlin.ranges.IntRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteRulesTest {

    @Test
    public void notePoolFollowsClefSharpsAndRange() {
        // IntRange is inclusive: 60..64 without sharps keeps the naturals 60, 62 and 64, that is
        // C4, D4 and E4; with sharps all five pitches come back.
        List<MusicNote> treble = NoteDatabase.INSTANCE.notes(ClefType.TREBLE, false, new IntRange(60, 64));
        assertEquals("[C4, D4, E4]", names(treble));
        List<MusicNote> sharps = NoteDatabase.INSTANCE.notes(ClefType.TREBLE, true, new IntRange(60, 64));
        assertEquals("[C4, C#4, D4, D#4, E4]", names(sharps));
        // A null range means the clef's whole pool; every bass note must be at or below middle C
        // and natural.
        for (MusicNote n : NoteDatabase.INSTANCE.notes(ClefType.BASS, false, null)) {
            assertTrue(n.getPitch() <= 60 && n.getAccidental() == Accidental.NATURAL);
        }

        PracticeSettings settings = PracticeSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setClefType(ClefType.BASS);
        settings.setIncludeSharps(true);
        // The pool is built from the stored settings: bass, sharps, 45..48 gives A2, A#2, B2 and
        // C3.
        settings.setNoteRangeLow(45);
        settings.setNoteRangeHigh(48);
        assertEquals("[A2, A#2, B2, C3]", names(settings.currentNotePool()));
    }

    @Test
    public void mixedClefShowsMiddleCAndAboveOnTreble() {
        // MIXED splits at middle C: 60 goes on the treble staff and 59 on the bass staff, while a
        // fixed clef such as BASS keeps even 72.
        assertEquals(ClefType.TREBLE, ClefType.MIXED.displayClef(MusicNote.Companion.fromPitch(60, false)));
        assertEquals(ClefType.BASS, ClefType.MIXED.displayClef(MusicNote.Companion.fromPitch(59, false)));
        assertEquals(ClefType.BASS, ClefType.BASS.displayClef(MusicNote.Companion.fromPitch(72, false)));
    }

    @Test
    public void examAndChallengeLevelsAreFound() {
        ExamLevel grade1 = ExamLevel.Companion.find(ExamSystem.ABRSM, 1);
        assertEquals(1, grade1.getGrade());
        assertEquals(ExamSystem.ABRSM, grade1.getSystem());
        // There is no grade 9 for ABRSM, and level 11 is beyond the last level, so both lookups
        // give null.
        assertNull(ExamLevel.Companion.find(ExamSystem.ABRSM, 9));
        assertEquals(10, ExamLevel.Companion.levels(ExamSystem.CENTRAL_CONSERVATORY).size());

        LevelConfig first = LevelConfig.Companion.forLevel(1);
        assertEquals(new IntRange(60, 64), first.getNoteRange());
        assertNull(LevelConfig.Companion.forLevel(11));
    }

    private static String names(List<MusicNote> notes) {
        StringBuilder sb = new StringBuilder("[");
        for (MusicNote n : notes) {
            // A length above 1 means a name already follows "[", so the separator only goes
            // between names.
            if (sb.length() > 1) sb.append(", ");
            sb.append(n.getDisplayName());
        }
        return sb.append("]").toString();
    }
}
