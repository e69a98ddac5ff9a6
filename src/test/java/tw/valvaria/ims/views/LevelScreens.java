package tw.valvaria.ims.views;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import tw.valvaria.ims.MainActivity;
import tw.valvaria.ims.R;
import tw.valvaria.ims.models.PracticeSettings;
import tw.valvaria.ims.models.MusicNote;
import tw.valvaria.ims.views.keyboard.PianoKey;
import tw.valvaria.ims.views.keyboard.PianoKeyboardView;

/** Opens the exam and level screens and plays them like a user. */
public final class LevelScreens {
    public static MainActivity activity;
    public static NavController nav;

    /** Starts the app and opens the challenge menu's destination (levelMapFragment, examPrepFragment). */
    public static NavController open(int destination) throws Exception {
        // androidx keeps the first test's Application in a static factory: this test's view
        // models get this test's Application
        java.lang.reflect.Field f = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        PracticeSettings.getInstance(RuntimeEnvironment.getApplication()).setHasCompletedOnboarding(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        nav = ((NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getNavController();
        nav.navigate(destination);
        idle();
        return nav;
    }

    public static Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Presses the key of [note] on the screen's keyboard, then lets the feedback play. */
    public static void press(MusicNote note) {
        PianoKeyboardView keyboard = current().requireView().findViewById(R.id.challKeyboard);
        keyboard.getOnKeyPressListener().onKeyPressed(new PianoKey(note, false, new RectF(), false, false, null));
        idle();
    }

    public static String text(int id) {
        return ((TextView) current().requireView().findViewById(id)).getText().toString();
    }

    /** The first view under root showing exactly this text. */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
