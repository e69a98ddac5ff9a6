/*
 * Covers exam prep and the exam practice it starts. Choosing a grading system narrows the grade
 * list, and choosing a grade shows its range and pass mark. Start opens the exam, and passing or
 * leaving it returns to exam prep. Screens are reached through the LevelScreens helpers. A pass is
 * checked in the practice record repository, in the achievement service's progress and preference
 * value, and in the exam_result dialog.
 */
package tw.valvaria.ims.views.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.valvaria.ims.views.LevelScreens.*;

import android.app.Application;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import services.AchievementService;
import services.PracticeRecordRepository;
import tw.valvaria.ims.R;
import tw.valvaria.ims.models.AchievementType;
import tw.valvaria.ims.models.MusicNote;
import tw.valvaria.ims.models.NoteDatabase;
import viewmodels.PracticeViewModel;

@RunWith(RobolectricTestRunner.class)
public class ExamPracticeTest {

    /**
     * Finds a view by its text and clicks it, or its parent when the text view itself is not
     * clickable, as for text inside a card or row; then idles.
     */
    private static void click(String text) {
        View v = find(current().requireView(), text);
        (v.isClickable() ? v : (View) v.getParent()).performClick();
        idle();
    }

    /** Exam prep: the system, the grade, then Start. */
    private static void startExam(String system, int grade) throws Exception {
        open(R.id.cardExamPrep);
        click(system);
        click(String.valueOf(grade));
        click("Start practice");
    }

    @Test
    public void examPrepShowsTheSystemsGradesAndTheChosenGrade() throws Exception {
        open(R.id.cardExamPrep);
        // Before a system is chosen a grade 10 is listed; after choosing ABRSM no 10 remains on
        // screen.
        assertNotNull(find(current().requireView(), "10"));
        click("ABRSM");
        assertNull(find(current().requireView(), "10"));
        click("3");
        // Picking grade 3 shows its heading, note range and pass count.
        assertNotNull(find(current().requireView(), "Grade 3"));
        assertNotNull(find(current().requireView(), "Range: A3 – E5"));
        assertNotNull(find(current().requireView(), "Pass: 15 correct notes"));
    }

    @Test
    public void startOpensExamPracticeForTheChosenGrade() throws Exception {
        startExam("ABRSM", 3);
        assertEquals(R.id.examPracticeFragment, nav.getCurrentDestination().getId());
        assertEquals("ABRSM Grade 3", text(R.id.challLevelName));
        // The goal shown matches the 15 correct notes given as grade 3's pass mark on the prep
        // screen.
        assertEquals("0 / 15", text(R.id.challProgress));
    }

    @Test
    public void passingTheGradeSavesItAndShowsTheResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The count is taken first so the check below needs exactly one new record, whatever
        // earlier records exist.
        int records = PracticeRecordRepository.Companion.getInstance(app).records().size();
        startExam("Central Conservatory", 1);
        // The exam fragment's own view model, giving its note pool and current note.
        PracticeViewModel vm = new ViewModelProvider(current()).get(PracticeViewModel.class);
        // One wrong answer first: a note from the pool other than the current one, which makes the
        // error count 1.
        press(NoteDatabase.INSTANCE.randomNote(vm.notes, vm.currentNote.getValue()));
        // Answers the current note until it becomes null, which ends the exam.
        for (MusicNote note = vm.currentNote.getValue(); note != null; note = vm.currentNote.getValue()) press(note);

        // Grade 1 of this system needs 10 correct notes.
        assertEquals("10 / 10", text(R.id.challProgress));
        assertEquals("1", text(R.id.challErrorText));
        assertEquals(records + 1, PracticeRecordRepository.Companion.getInstance(app).records().size());
        AchievementService achievements = AchievementService.Companion.getInstance(app);
        // Full progress for the grade 1 exam achievement, compared exactly with a delta of 0.
        assertEquals(1.0, achievements.getExamProgress(AchievementType.EXAM_GRADE_1), 0);
        // With -1 as the default, any value of 0 or more means the achievement's key was written.
        assertTrue(achievements.prefs.getLong(AchievementService.keyFor(AchievementType.EXAM_GRADE_1), -1) >= 0);
        DialogFragment dialog = (DialogFragment) current().getChildFragmentManager().findFragmentByTag("exam_result");
        // Back on the result dialog returns to exam prep.
        dialog.requireView().findViewById(R.id.backButton).performClick();
        idle();
        assertEquals(R.id.examPrepFragment, nav.getCurrentDestination().getId());
    }

    @Test
    public void backDuringTheExamAsksToLeaveOrStay() throws Exception {
        startExam("Central Conservatory", 2);
        // Back asks first; the negative button stays in the exam and the positive button returns
        // to exam prep.
        current().requireView().findViewById(R.id.challBack).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(R.id.examPracticeFragment, nav.getCurrentDestination().getId());
        current().requireView().findViewById(R.id.challBack).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(R.id.examPrepFragment, nav.getCurrentDestination().getId());
    }
}
