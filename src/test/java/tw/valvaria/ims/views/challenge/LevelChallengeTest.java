/*
 * Exercises the level challenge reached from the level map: which levels are locked and outlined,
 * playing a level to its goal, the result dialog's two exits and the leave-or-stay prompt on back.
 * Navigation, key presses, text lookups and looper idling come from the static LevelScreens
 * helpers. Unlock state is seeded and read through the LevelUnlockStore singleton. The running
 * game is watched through the LevelChallengeViewModel owned by the current fragment.
 */
package tw.valvaria.ims.views.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static tw.valvaria.ims.views.LevelScreens.*;

import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import data.LevelUnlockStore;
import tw.valvaria.ims.R;
import tw.valvaria.ims.models.MusicNote;
import tw.valvaria.ims.models.NoteDatabase;
import viewmodel.LevelChallengeViewModel;

@RunWith(RobolectricTestRunner.class)
public class LevelChallengeTest {

    /**
     * The store singleton the screens use, so preferences written here are what the level map
     * reads.
     */
    private static LevelUnlockStore store() {
        return LevelUnlockStore.Companion.getInstance(RuntimeEnvironment.getApplication());
    }

    /** From the level map, opens the row of this level. */
    private static void openLevel(int level) throws Exception {
        // Goes to the level map through its card on the challenge menu.
        open(R.id.cardLevelChallenge);
        RecyclerView list = current().requireView().findViewById(R.id.levelList);
        // The list is measured and laid out by hand in a 1000 by 4000 box so its rows are bound;
        // without a layout, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        // Adapter positions start at 0, so level n is position n − 1; for example, level 4 is
        // position 3.
        list.findViewHolderForAdapterPosition(level - 1).itemView.performClick();
        idle();
    }

    /** Answers until the level's required count is reached, the first answer wrong; no note comes twice in a row. */
    private static void playToTheEnd() {
        // Scoped to the current fragment, so this is the fragment's own view model and not a new
        // one.
        LevelChallengeViewModel vm = new ViewModelProvider(current()).get(LevelChallengeViewModel.class);
        MusicNote first = vm.targetNote.getValue();
        // A note from the level's pool with the target passed as the one to avoid, giving the
        // single wrong answer the tests count (error text 1).
        press(NoteDatabase.INSTANCE.randomNote(vm.notePool, first));
        // Keeps answering until the target becomes null, which the tests treat as the level being
        // over.
        for (MusicNote target = first; target != null; ) {
            press(target);
            // The first argument is evaluated before the assignment in the second, so the old
            // target is compared with the new one before the loop advances; a repeated note fails
            // here.
            assertNotEquals(target, target = vm.targetNote.getValue());
        }
    }

    private static DialogFragment resultDialog() {
        return (DialogFragment) current().getChildFragmentManager().findFragmentByTag("level_result");
    }

    @Test
    public void levelMapLocksLevelsAboveTheHighestUnlockedAndOutlinesIt() throws Exception {
        // commit() writes synchronously, so the map reads a highest unlocked level of 3 when it
        // opens.
        store().prefs.edit().putInt("level_highest_unlocked", 3).commit();
        // Level 4 is above the highest unlocked level, so clicking it must leave the map as the
        // current destination.
        openLevel(4);
        assertEquals(R.id.levelMapFragment, nav.getCurrentDestination().getId());
        RecyclerView list = current().requireView().findViewById(R.id.levelList);
        assertEquals(10, list.getAdapter().getItemCount());
        View row1 = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Middle C", ((android.widget.TextView) row1.findViewById(R.id.challLevelName)).getText().toString());
        assertEquals("Goal: 10 correct", ((android.widget.TextView) row1.findViewById(R.id.levelRequired)).getText().toString());
        // Level 1 is unlocked and shows no lock, while level 4 at position 3 does.
        assertEquals(View.GONE, row1.findViewById(R.id.levelLock).getVisibility());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.levelLock).getVisibility());
        // Level 3, the highest unlocked, is the row drawn with a GradientDrawable outline.
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.getBackground() instanceof GradientDrawable);

        // Position 2 is level 3, unlocked, so this click opens the level.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals(R.id.levelChallengeFragment, nav.getCurrentDestination().getId());
        assertEquals("One octave", text(R.id.challLevelName));
    }

    @Test
    public void passingALevelUnlocksTheNextAndShowsTheResult() throws Exception {
        openLevel(1);
        assertEquals("0 / 10", text(R.id.challProgress));
        playToTheEnd();
        assertEquals("10 / 10", text(R.id.challProgress));
        assertEquals("1", text(R.id.challErrorText));
        // Passing level 1 raises the highest unlocked level to 2 and counts one completed level.
        assertEquals(2, store().getHighestUnlocked());
        assertEquals(1, store().completedCount());
        // The result dialog is looked up by its fragment tag in the level fragment's child
        // manager.
        View dialog = resultDialog().requireView();
        assertEquals("10/10", ((android.widget.TextView) dialog.findViewById(R.id.scoreText)).getText().toString());
        // A next level exists and is now unlocked, so the Next button is shown.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.nextLevelButton).getVisibility());
    }

    @Test
    public void resultDialogOpensTheNextLevelOrReturnsToTheMap() throws Exception {
        openLevel(1);
        playToTheEnd();
        // Next opens level 2 directly, with its own name and a goal of 15.
        resultDialog().requireView().findViewById(R.id.nextLevelButton).performClick();
        idle();
        assertEquals("Five notes", text(R.id.challLevelName));
        assertEquals("0 / 15", text(R.id.challProgress));

        // Passing level 2 as well raises the highest unlocked level to 3, checked after going back
        // to the map.
        playToTheEnd();
        resultDialog().requireView().findViewById(R.id.backButton).performClick();
        idle();
        assertEquals(R.id.levelMapFragment, nav.getCurrentDestination().getId());
        assertEquals(3, store().getHighestUnlocked());
    }

    @Test
    public void backDuringALevelAsksToLeaveOrStay() throws Exception {
        openLevel(1);
        // Back during a level shows an AlertDialog instead of leaving at once.
        current().requireView().findViewById(R.id.challBack).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button keeps the player in the level.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(R.id.levelChallengeFragment, nav.getCurrentDestination().getId());

        // Asked again, the positive button leaves and returns to the map.
        current().requireView().findViewById(R.id.challBack).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(R.id.levelMapFragment, nav.getCurrentDestination().getId());
    }
}
