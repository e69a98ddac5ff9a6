package tw.valvaria.ims.views;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import tw.valvaria.ims.R;
import tw.valvaria.ims.models.MusicNote;
import tw.valvaria.ims.views.keyboard.PianoKey;
import tw.valvaria.ims.views.keyboard.PianoKeyboardView;

/** Opens the exam and level screens and plays them like a user. */
public final class LevelScreens {
    public static NavController nav;

    /** The challenge menu's destination (levelMapFragment, examPrepFragment) in a plain nav host. */
    public static NavController open(int destination) throws Exception {
        // androidx keeps the first test's Application in a static factory: this test's view
        // models get this test's Application
        java.lang.reflect.Field f = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        services.Analytics.INSTANCE.init(RuntimeEnvironment.getApplication());
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NavHostFragment host = new NavHostFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host)
                .setPrimaryNavigationFragment(host).commitNow();
        nav = host.getNavController();
        NavGraph graph = nav.getNavInflater().inflate(R.navigation.nav_graph);
        graph.setStartDestination(destination);
        nav.setGraph(graph, null);
        idle();
        return nav;
    }

    public static Fragment current() {
        NavHostFragment host = (NavHostFragment) ((AppCompatActivity) nav.getContext()).getSupportFragmentManager().getPrimaryNavigationFragment();
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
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
