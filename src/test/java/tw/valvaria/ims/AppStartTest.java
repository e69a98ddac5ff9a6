/*
 * Robolectric tests that run the app's start as a user meets it, from the Application's onCreate
 * through the manifest's launcher activity. One test checks what the start sets up: notification
 * channels, one alarm, analytics lines and a streak toast. Another walks the first run through
 * onboarding to the bottom tabs, and a third checks that a saved theme is applied.
 * PracticeSettings is reset by reflection before and after every test through freshSettings, which
 * ReminderTest also calls. Analytics events are checked as exact log lines under the
 * FirebaseAnalytics tag, and screenshots are only taken when the graphics mode is NATIVE.
 */
package tw.valvaria.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.navigation.fragment.NavHostFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import services.FlameStreak;

import managers.ReminderScheduler;

import theme.ThemeColors;
import theme.ThemeManager;
import tw.valvaria.ims.models.PracticeSettings;
import tw.valvaria.ims.views.onboarding.OnboardingActivity;

/**
 * The app's start as Android runs it: ImsApplication, then the manifest's launcher activity.
 * firstRunShowsOnboardingThenTheTabs is also the README's start command: run with
 * -Drobolectric.graphicsMode=NATIVE it writes target/screen-onboarding.png and target/screen-main.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The Robolectric application of the running test; settings, the scheduler, system services
     * and the launch intent all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * PracticeSettings is a process-wide singleton that would carry one test's settings into the
     * next: each test starts from, and leaves, fresh settings with no reminder scheduled.
     */
    @Before
    @After
    public void fresh() throws Exception {
        freshSettings(app);
    }

    /**
     * Static and package-private so ReminderTest can share it. The singleton is dropped first so
     * that the theme apply and the two cancels after it run against fresh settings, and both
     * alarms are gone, so alarm counts in the tests start from zero.
     */
    static void freshSettings(Application app) throws Exception {
        Field instance = PracticeSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object passed to set is null.
        instance.set(null, null);
        ThemeManager.apply(app);
        ReminderScheduler.cancelDaily(app);
        ReminderScheduler.cancelFlame(app);
    }

    @Test
    public void appStartCreatesChannelsSchedulesTheDailyReminderSetsUserPropertiesAndCelebrates() {
        // The daily reminder is turned on before onCreate runs, so the start has one reminder to
        // schedule.
        PracticeSettings.getInstance(app).setDailyReminderEnabled(true);
        // A 7-day streak whose last practice is today, dayKey(0), is what the celebration toast
        // checked below relies on; commit writes synchronously, so onCreate on the next line
        // already reads it.
        FlameStreak.Companion.getInstance(app).prefs.edit().putInt("streak_days", 7)
                .putLong("streak_last_practice_date", FlameStreak.dayKey(0)).commit();
        // Robolectric already created the application before the test; onCreate runs again so the
        // start sees the settings and streak just written.
        app.onCreate();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("daily_reminder"));
        assertNotNull(nm.getNotificationChannel("flame_reminder"));
        // freshSettings cancelled both reminders first, so this single alarm is the one the start
        // scheduled.
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertTrue(logged("user_property preferred_clef=TREBLE"));
        assertTrue(logged("user_property preferred_theme=light"));
        assertEquals(app.getString(R.string.celebration_streak), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The fixed qualifiers pin the screen to 411 x 891 dp at xxhdpi (3x), so the screenshots come
     * out at 1233 x 2673 px on every run.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void firstRunShowsOnboardingThenTheTabs() throws Exception {
        // With fresh settings onboarding is not done, so the launcher activity starts
        // OnboardingActivity, which shows up as its next started activity.
        ActivityController<Activity> main = launch();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());

        // Built from the captured intent, so onboarding gets exactly the extras the launcher
        // activity sent.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        screenshot(onboarding, "target/screen-onboarding.png");
        ((ViewPager2) find(onboarding.getWindow().getDecorView(), ViewPager2.class)).setCurrentItem(2, false);
        List<View> buttons = new ArrayList<>();
        collect(onboarding.getWindow().getDecorView(), Button.class, buttons);
        // collect walks the tree depth-first, so the order is the layout's order: on the last page
        // the first button is gone and the second is the start button.
        Button start = (Button) buttons.get(1);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.GONE, buttons.get(0).getVisibility());
        // The click is expected to finish onboarding, store the completed flag and log the three
        // events checked below.
        start.performClick();

        assertTrue(onboarding.isFinishing());
        assertTrue(PracticeSettings.getInstance(app).getHasCompletedOnboarding());
        assertTrue(logged("event onboarding_start"));
        assertTrue(logged("event onboarding_step step=2 step_id=progress"));
        assertTrue(logged("event onboarding_complete page_count=3"));

        // Brings the launcher activity back to the front, as after onboarding closes.
        main.resume();
        screenshot(main.get(), "target/screen-main.png");
        BottomNavigationView tabs = main.get().findViewById(R.id.bottom_nav);
        assertEquals(4, tabs.getMenu().size());
        NavHostFragment host = (NavHostFragment) ((MainActivity) main.get()).getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        // Practice is the destination the tabs open on; selecting the statistics tab must move the
        // NavController there.
        assertEquals(R.id.navigation_practice, host.getNavController().getCurrentDestination().getId());
        tabs.setSelectedItemId(R.id.navigation_statistics);
        assertEquals(R.id.navigation_statistics, host.getNavController().getCurrentDestination().getId());

        // onboarding done: the next start goes straight to the tabs
        ActivityController<Activity> again = launch();
        // null means this second start opened no other activity.
        assertEquals(null, shadowOf(again.get()).getNextStartedActivity());
    }

    @Test
    public void savedDarkThemeIsAppliedAtStart() throws Exception {
        PracticeSettings.getInstance(app).setSelectedTheme("dark");
        // Both values are saved before onCreate runs again, so the start applies the dark theme
        // and the launch stays on the main activity.
        PracticeSettings.getInstance(app).setHasCompletedOnboarding(true);
        app.onCreate();

        Activity main = launch().get();
        assertEquals("dark", ThemeManager.currentTheme.getValue().id);
        View root = main.findViewById(R.id.main_root);
        // The expected background is the theme at index 1 of ALL_THEMES; the next check makes sure
        // it is not simply the light colour.
        assertEquals(ThemeColors.ALL_THEMES.get(1).background, ((ColorDrawable) root.getBackground()).getColor());
        assertFalse(ThemeColors.LIGHT.background == ((ColorDrawable) root.getBackground()).getColor());
    }

    /** Starts the launcher activity that the manifest names, as the home screen does. */
    @SuppressWarnings("unchecked")
    private ActivityController<Activity> launch() throws Exception {
        // getLaunchIntentForPackage resolves the activity that the manifest marks as MAIN and
        // LAUNCHER, so the test does not name that class itself.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is only known at runtime, hence the unchecked cast.
        Class<Activity> type = (Class<Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup drives the activity through create, start, post-create and resume, as a normal
        // launch does.
        return Robolectric.buildActivity(type, launcher).setup();
    }

    /**
     * Compares whole messages, not prefixes, so the event parameters must match exactly, in order.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.equals(text)) return true;
        }
        return false;
    }

    /**
     * Returns the first match in depth-first order and throws IndexOutOfBoundsException when
     * nothing matches.
     */
    private static View find(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        collect(view, type, found);
        return found.get(0);
    }

    /**
     * Depth-first pre-order: the given view is tested before its children, and a matching
     * ViewGroup is still searched below.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        // Without this property the method returns at once, so the test also passes in the default
        // graphics mode.
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) return;
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
