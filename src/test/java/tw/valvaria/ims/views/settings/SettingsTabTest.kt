/*
 * Robolectric tests drive the settings tab of MainActivity through real clicks, touch events and
 * text input, then check the stored PracticeSettings values and what a freshly opened tab shows.
 * Most tests first set the settings they depend on, call openSettings, act on views, and idle the
 * main looper so posted work runs. They then call openSettings again, so a new activity renders
 * the saved state. Alarms, permission requests, started intents, the clipboard and toasts are read
 * through Robolectric shadows. One test builds PaywallActivity on its own instead of going through
 * the tab.
 */
package tw.valvaria.ims.views.settings

import android.Manifest
import android.app.AlarmManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.slider.RangeSlider
import managers.ReminderScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import services.BillingManager
import services.LeaderboardService
import theme.ThemeColors
import theme.ThemeManager
import tw.valvaria.ims.MainActivity
import tw.valvaria.ims.R
import tw.valvaria.ims.models.ClefType
import tw.valvaria.ims.models.PracticeSettings
import tw.valvaria.ims.views.paywall.PaywallActivity
import tw.valvaria.ims.views.paywall.PaywallTrigger

@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Settings are written here directly to set up each test and read back to check what the tab
     * stored.
     */
    private val settings = PracticeSettings.getInstance(app)
    private lateinit var activity: MainActivity

    /** Starts the app and taps the settings tab; returns the tab's view. */
    private fun openSettings(): View {
        // Set before the activity is built, so the flag is already in place when setup() runs the
        // activity's creation.
        settings.hasCompletedOnboarding = true
        // Each call builds a new MainActivity and replaces the field, which is how tests check
        // that saved values are shown again.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.navigation_settings
        // Selecting the tab posts work to the main looper, and the settings root only exists after
        // it has run.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById(R.id.settings_root)
    }

    /**
     * Down time is fixed at 0 and y at 50, so only x and the event time vary; a 150 px move over
     * 500 ms gives the carousel a drag with a definite speed.
     */
    private fun touch(view: View, action: Int, x: Float, time: Long) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 50f, 0))

    @Test
    fun draggingTheCarouselPreviewsAThemeAndLettingGoSelectsIt() {
        settings.selectedTheme = "light"
        ThemeManager.apply(app)
        val carousel = openSettings().findViewById<ThemeCarouselView>(R.id.theme_carousel)
        val x = carousel.width / 2f
        touch(carousel, MotionEvent.ACTION_DOWN, x, 0)
        touch(carousel, MotionEvent.ACTION_MOVE, x - 150, 500)
        // The drag alone, before the finger lifts, already switches ThemeManager's current theme
        // and recolours the settings root.
        assertEquals("dark", ThemeManager.currentTheme.value!!.id)
        assertEquals(ThemeColors.DARK.background, (activity.findViewById<View>(R.id.settings_root).background as ColorDrawable).color)
        touch(carousel, MotionEvent.ACTION_UP, x - 150, 1000)
        shadowOf(Looper.getMainLooper()).idle()
        // Only after ACTION_UP and an idle is the choice checked in the stored settings; the
        // reopened tab labels it "Dark".
        assertEquals("dark", settings.selectedTheme)
        assertEquals("Dark", openSettings().findViewById<TextView>(R.id.theme_name_label).text.toString())
    }

    @Test
    fun practiceControlsAreSavedAndShownAgain() {
        settings.clefType = ClefType.TREBLE
        settings.includeSharps = false
        settings.soundFeedback = true
        settings.dailyGoal = 20
        settings.noteNaming = "letter"
        var root = openSettings()
        // Each control is set to the opposite of its value above, so every stored value must
        // change for the next assertion to pass.
        for (id in listOf(R.id.clef_bass, R.id.switch_sharps, R.id.switch_sound, R.id.goal_50, R.id.naming_solfege)) {
            root.findViewById<View>(id).performClick()
        }
        // Setting the slider values in code, without a touch, is enough to store both range ends.
        root.findViewById<RangeSlider>(R.id.range_slider).values = listOf(50f, 70f)
        assertEquals(listOf(ClefType.BASS, true, false, 50, "solfege", 50, 70), with(settings) {
            listOf(clefType, includeSharps, soundFeedback, dailyGoal, noteNaming, noteRangeLow, noteRangeHigh)
        })

        root = openSettings()
        val accent = ThemeManager.currentTheme.value!!.accent
        for (id in listOf(R.id.clef_bass, R.id.goal_50, R.id.naming_solfege)) {
            // Chosen buttons are marked by having the current theme's accent as their background
            // colour.
            assertEquals(accent, (root.findViewById<View>(id).background as ColorDrawable).color)
        }
        assertTrue(root.findViewById<SwitchCompat>(R.id.switch_sharps).isChecked)
        assertFalse(root.findViewById<SwitchCompat>(R.id.switch_sound).isChecked)
        // The stored ends 50 and 70 are shown as note names joined by " - ".
        assertEquals("D3 - A#4", root.findViewById<TextView>(R.id.tv_range_value).text.toString())

        settings.resetToDefaults()
        assertEquals(listOf(ClefType.TREBLE, false, true, 20, "letter", 48, 79), with(settings) {
            listOf(clefType, includeSharps, soundFeedback, dailyGoal, noteNaming, noteRangeLow, noteRangeHigh)
        })
    }

    @Test
    fun reminderSwitchesAskForThePermissionScheduleAndCancel() {
        settings.dailyReminderEnabled = false
        settings.flameReminderEnabled = false
        ReminderScheduler.cancelDaily(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The set of request codes of the scheduled alarms' PendingIntents shows which reminders
        // are scheduled.
        fun codes() = alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode }.toSet()
        val root = openSettings()
        val daily = root.findViewById<SwitchCompat>(R.id.switch_reminder)
        val flame = root.findViewById<SwitchCompat>(R.id.switch_flame_reminder)

        flame.performClick()
        // Before notification permission is granted, a click on the flame switch leaves it
        // unchecked.
        assertFalse(flame.isChecked)
        daily.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Robolectric records the request but does not answer it, so the grant is passed to the
        // activity by hand with the recorded request code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        flame.performClick()
        assertEquals(setOf(2001, 2002), codes())
        assertTrue(settings.dailyReminderEnabled && settings.flameReminderEnabled)

        daily.performClick()
        // Turning only the daily switch off removes one of the two alarms and keeps the other.
        assertEquals(setOf(2002), codes())
        flame.performClick()
        assertEquals(emptySet<Int>(), codes())
        assertFalse(settings.dailyReminderEnabled || settings.flameReminderEnabled)
    }

    @Test
    fun displayNameIsTheLeaderboardNameAndShownAgain() {
        // Setting the text is enough to store the name, with no confirm action.
        openSettings().findViewById<EditText>(R.id.et_display_name).setText("Clara")
        assertEquals("Clara", LeaderboardService.getInstance(app).displayName)
        assertEquals("Clara", openSettings().findViewById<EditText>(R.id.et_display_name).text.toString())
    }

    @Test
    fun aboutRowsOpenTheStoreMailAndShareAndShowTheVersion() {
        val root = openSettings()
        val started = shadowOf(activity)
        root.findViewById<View>(R.id.row_rate).performClick()
        // nextStartedActivity hands back started intents in order, one per call, so each click's
        // intent is checked right after it.
        assertEquals("market://details?id=tw.valvaria.ims", started.nextStartedActivity.dataString)
        root.findViewById<View>(R.id.row_feedback).performClick()
        val mail = started.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Device:"))
        root.findViewById<View>(R.id.row_share).performClick()
        assertEquals(Intent.ACTION_CHOOSER, started.nextStartedActivity.action)
        assertEquals("Version 6.5 (10)", root.findViewById<TextView>(R.id.tv_version).text.toString())

        // With this on, Robolectric fails startActivity for intents no activity resolves, so the
        // feedback row must take its fallback: copy the address and show a toast.
        shadowOf(app).checkActivities(true) // no mail app answers
        root.findViewById<View>(R.id.row_feedback).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("support@mail.example", clip.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.settings_feedback_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun paywallShowsItsTriggerAndItsUpgradeAsksBillingWhichAnswersUnpaid() {
        val paywall = Robolectric.buildActivity(PaywallActivity::class.java,
            PaywallActivity.newIntent(app, PaywallTrigger.SESSION_LIMIT)).setup().get()
        // single() throws unless exactly one view in the window carries the text, so each lookup
        // also checks the text is not duplicated.
        fun view(text: String) = ArrayList<View>().also {
            paywall.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT)
        }.single()
        view(app.getString(R.string.paywall_title_session_limit))
        view(app.getString(R.string.upgrade_prompt_button)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Billing does not report premium after the upgrade click, and the paywall stays open
        // until the close button is clicked.
        assertFalse(BillingManager.isPremium)
        assertFalse(paywall.isFinishing)
        view("✕").performClick()
        assertTrue(paywall.isFinishing)
    }

    @Test
    fun rangeSliderTakesTheWholeNotePool() {
        settings.noteRangeLow = 35
        settings.noteRangeHigh = 86
        val root = openSettings()
        // The slider keeps 35 and 86 unchanged, with no clamping to a narrower range.
        assertEquals(listOf(35f, 86f), root.findViewById<RangeSlider>(R.id.range_slider).values)
        assertEquals("B1 - D6", root.findViewById<TextView>(R.id.tv_range_value).text.toString())
    }

    @Test
    fun displayNameIsCutAt12() {
        openSettings().findViewById<EditText>(R.id.et_display_name).setText("Wolfgang Amadeus")
        // A 16-character name keeps its first 12 characters, the space included.
        assertEquals("Wolfgang Ama", LeaderboardService.getInstance(app).displayName)
    }

    @Test
    fun aThemeTappedHereIsTheOneAppliedAtTheNextStart() {
        settings.selectedTheme = "light"
        ThemeManager.apply(app)
        val carousel = openSettings().findViewById<ThemeCarouselView>(R.id.theme_carousel)
        // The accessibility click selects a card without touch coordinates; idling for a second
        // lets the carousel finish moving it before the measured tap.
        carousel.getChildAt(1).performAccessibilityAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK, null)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // a tap on the centre card's left part, where its smaller left neighbour lies under it
        val x = carousel.width / 2f - carousel.getChildAt(1).width * 0.3f
        touch(carousel, MotionEvent.ACTION_DOWN, x, 1000)
        touch(carousel, MotionEvent.ACTION_UP, x, 1050)
        shadowOf(Looper.getMainLooper()).idle()
        // The tap must reach the centre card, which is drawn over its neighbour, so the stored
        // theme stays "dark".
        assertEquals("dark", settings.selectedTheme)
        ThemeManager.currentTheme.value = ThemeColors.LIGHT // a new process starts with the default
        ThemeManager.apply(app)
        // apply reads the stored theme, not the current one, so the saved choice wins over the
        // reset value.
        assertEquals("dark", ThemeManager.currentTheme.value!!.id)
    }
}
