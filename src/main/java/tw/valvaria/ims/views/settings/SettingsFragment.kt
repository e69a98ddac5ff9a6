/*
 * Builds the practice settings screen, where each control reads its starting value from the shared
 * PracticeSettings and writes user changes straight back to it, usually logging an analytics
 * setting event as well. onViewCreated binds the views and runs the setup steps, then observes
 * ThemeManager.currentTheme, whose observer repaints the screen through applyTheme, which also
 * re-runs the button highlighting. The reminder switches either schedule through ReminderScheduler
 * or cancel a matching AlarmManager broadcast, and the daily reminder first asks for notification
 * permission on API 33 and up. A subscription card can be built in code and inserted into the
 * layout, and its Restore row asks the billing client from SettingsViewModel for existing
 * purchases.
 */
package tw.valvaria.ims.views.settings

import services.Analytics
import managers.FeatureGate
import services.LeaderboardService
import managers.ReminderScheduler
import theme.ThemeColors
import theme.ThemeManager
import util.ThemeLookup
import viewmodel.SettingsViewModel

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.os.ConfigurationCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.card.MaterialCardView
import com.google.android.material.slider.RangeSlider

import tw.valvaria.ims.R
import tw.valvaria.ims.models.ClefType
import tw.valvaria.ims.models.MusicNote
import tw.valvaria.ims.models.PracticeSettings
import tw.valvaria.ims.services.NotificationService.FlameReminderReceiver
import tw.valvaria.ims.services.NotificationService.ReminderReceiver
import tw.valvaria.ims.views.paywall.PaywallActivity
import tw.valvaria.ims.views.paywall.PaywallTrigger

class SettingsFragment : Fragment() {

    /**
     * Shared settings object fetched in onViewCreated; every click, switch and slider handler
     * writes to it directly, so no listener may fire before it is assigned.
     */
    private lateinit var settings: PracticeSettings
    /**
     * Kept so applyTheme can look up views by id each time the theme changes, long after
     * onViewCreated has returned.
     */
    private lateinit var rootView: View

    // Settings view model for restore operation
    private lateinit var settingsViewModel: SettingsViewModel

    // Theme carousel
    private lateinit var themeCarousel: ThemeCarouselView
    /**
     * Shows the selected theme's localized name, falling back to the theme id; rewritten by
     * updateThemeNameLabel whenever the carousel reports a selection.
     */
    private lateinit var themeNameLabel: TextView

    // Note naming
    private lateinit var noteNamingButtons: List<TextView>

    // Sharps
    private lateinit var switchSharps: SwitchCompat

    // Clef
    private lateinit var clefButtons: List<TextView>

    // Note range
    private lateinit var rangeSlider: RangeSlider
    /**
     * Shows the current low and high notes as "low - high" display names, refreshed by
     * updateRangeLabel after every slider change.
     */
    private lateinit var tvRangeValue: TextView

    // Sound
    private lateinit var switchSound: SwitchCompat

    // Reminder
    private lateinit var switchReminder: SwitchCompat

    // Flame Reminder
    private lateinit var switchFlameReminder: SwitchCompat

    // Display Name
    private lateinit var etDisplayName: EditText

    // Daily Goal
    private lateinit var dailyGoalButtons: List<TextView>

    // Subscription
    private var subscriptionCard: MaterialCardView? = null


    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the fragment is started; the result is only used to finish or undo enabling the daily
     * reminder.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> onNotificationPermissionResult(granted) }

    // --- Lifecycle ---

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_settings, container, false)

    /**
     * The order of these steps matters: the lateinit fields must be assigned before the setup
     * helpers and the theme observer use them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootView = view
        // Each later handler mutates this same instance, so the screen and the rest of the app see
        // the same values.
        settings = PracticeSettings.getInstance(requireContext())
        // Scoped to this fragment; only the restore purchases path reads from it, through its
        // billingManager.
        settingsViewModel = ViewModelProvider(this)[SettingsViewModel::class.java]

        // Must run first, since the setup helpers below read the lateinit views it assigns; the
        // goal, naming and display name views are bound inside their own setup helpers instead.
        bindViews(view)
        setupThemeCarousel()
        setupClefButtons()
        setupToggles()
        setupRangeSlider()
        // The goal highlight painted here is skipped if no theme is set yet; applyTheme paints it
        // again once the theme observer delivers a value.
        setupDailyGoalButtons(view)
        setupNoteNamingButtons(view)
        setupDisplayName(view)
        setupAboutRows(view)
        setupVersion(view)

        // Observe theme changes
        ThemeManager.currentTheme.observe(viewLifecycleOwner) { theme ->
            applyTheme(theme)
        }
    }

    // --- View Binding ---

    private fun bindViews(view: View) {
        // Each lookup's view type comes from the declared type of the field it is assigned to.
        themeCarousel = view.findViewById(R.id.theme_carousel)
        themeNameLabel = view.findViewById(R.id.theme_name_label)

        switchSharps = view.findViewById(R.id.switch_sharps)

        switchSound = view.findViewById(R.id.switch_sound)
        switchReminder = view.findViewById(R.id.switch_reminder)
        switchFlameReminder = view.findViewById(R.id.switch_flame_reminder)

        rangeSlider = view.findViewById(R.id.range_slider)
        tvRangeValue = view.findViewById(R.id.tv_range_value)

        // The order here is significant: index 0, 1 and 2 are paired with TREBLE, BASS and MIXED
        // by the clefTypes lists in setupClefButtons and updateClefSelection.
        clefButtons = listOf(
            view.findViewById(R.id.clef_treble),
            view.findViewById(R.id.clef_bass),
            view.findViewById(R.id.clef_mixed)
        )
    }

    // --- Theme Carousel ---

    private fun setupThemeCarousel() {
        // May be null before any theme has been published, hence the fallback id below.
        val currentTheme = ThemeManager.currentTheme.value
        // With no current theme the carousel and label start from the "light" id.
        val currentThemeId = currentTheme?.id ?: "light"

        // Hands the carousel the full theme list together with the id that should start out
        // selected.
        themeCarousel.setThemes(ThemeColors.ALL_THEMES, currentThemeId)
        // Resolves the label from the current id so it is correct before the user touches the
        // carousel.
        updateThemeNameLabel(ThemeLookup.find(currentThemeId))

        // Each selection updates the label and PracticeSettings, but writes ThemeManager and the
        // "ims_prefs" preference only when the id really changes, so picking the same theme again
        // causes no repaint and no extra write.
        themeCarousel.onThemeSelectedListener = (object : ThemeCarouselView.OnThemeSelectedListener {
            override fun onThemeSelected(theme: ThemeColors, position: Int) {
                val context = requireContext()
                val currentId = ThemeManager.currentTheme.value?.id
                if (currentId != theme.id) {
                    // Setting the LiveData value triggers the observer registered in
                    // onViewCreated, which runs applyTheme for the whole screen.
                    ThemeManager.currentTheme.value = theme
                    context.getSharedPreferences("ims_prefs", Context.MODE_PRIVATE)
                        .edit().putString("selected_theme", theme.id).apply()
                }
                // Always update PracticeSettings and the label
                settings.selectedTheme = theme.id
                // Uses the chosen theme's own colors, because the label is refreshed in the same
                // call that switches themes.
                updateThemeNameLabel(theme)
            }
        })

        // Log the theme once the carousel settles on it
        themeCarousel.onThemeSelectionFinalized = { theme ->
            val themeId = theme.id
            val analytics = Analytics.firebase()
            val bundle = Bundle()
            bundle.putString("theme_id", themeId)
            analytics.logEvent("theme_change", bundle)
        }
    }

    /**
     * Finds the string resource by the name held in labelRes at runtime; getIdentifier returns 0
     * when no string has that name, so a theme with no matching resource shows its raw id instead.
     */
    private fun updateThemeNameLabel(theme: ThemeColors) {
        val ctx: Context = requireContext()
        val resId = ctx.resources.getIdentifier(theme.labelRes, "string", ctx.packageName)
        val name = if (resId != 0) getString(resId) else theme.id
        themeNameLabel.text = name
        // The label color follows the theme that is being named, not the screen's previous theme.
        themeNameLabel.setTextColor(theme.textSecondary)
    }

    // --- Clef ---

    private fun setupClefButtons() {
        // Paired by index with clefButtons, so the second button (i = 1) stores BASS.
        val clefTypes = listOf(ClefType.TREBLE, ClefType.BASS, ClefType.MIXED)
        // Read once here only for the first highlight; the click handlers below pass their own
        // value instead.
        val currentType = settings.clefType
        FeatureGate.getInstance(requireContext())
        // Each listener captures its own index i, which picks the clef type to store, log and
        // highlight.
        for ((i, btn) in clefButtons.withIndex()) {
            btn.setOnClickListener {
                val newType = clefTypes[i]
                settings.clefType = newType
                Analytics.logSetting("clef_type", newType.name)
                updateClefSelection(newType)
            }
        }
        // Paints the saved clef before any click, so the stored choice is visible when the screen
        // opens.
        updateClefSelection(currentType)
    }

    /**
     * Unlike the goal and naming highlighters, this one falls back to ThemeColors.LIGHT instead of
     * returning when no theme is set, so the clef buttons are painted even before the first theme
     * arrives.
     */
    private fun updateClefSelection(type: ClefType) {
        val theme = ThemeManager.currentTheme.value ?: ThemeColors.LIGHT
        val clefTypes = listOf(ClefType.TREBLE, ClefType.BASS, ClefType.MIXED)
        for ((i, btn) in clefButtons.withIndex()) {
            if (clefTypes[i] == type) {
                // The selected button swaps colors, with an accent fill and background colored
                // text, while the others stay transparent with secondary text.
                btn.setBackgroundColor(theme.accent)
                btn.setTextColor(theme.background)
            } else {
                btn.setBackgroundColor(Color.TRANSPARENT)
                btn.setTextColor(theme.textSecondary)
            }
        }
        // Track background
        val parent = clefButtons[0].parent as? ViewGroup ?: return
        // Gives the button group's parent a rounded track; dpToPx(8) at density 3.0 gives a 24 px
        // radius, and an alpha of 38 out of 255 makes textPrimary about 15 percent opaque.
        parent.background = GradientDrawable().apply {
            cornerRadius = dpToPx(8).toFloat()
            setColor(ColorUtils.setAlphaComponent(theme.textPrimary, 38))
        }
    }

    // --- Toggles ---

    private fun setupToggles() {
        // From here each switch is set from settings before its listener is attached, so these
        // first assignments never run a handler or log an event.
        FeatureGate.getInstance(requireContext())

        // Sharps
        switchSharps.isChecked = settings.includeSharps
        // Attached after isChecked is set; from now on every change, including ones made in code,
        // calls onSharpsToggled.
        switchSharps.setOnCheckedChangeListener { _, isChecked -> onSharpsToggled(isChecked) }

        // Sound
        switchSound.isChecked = settings.soundFeedback
        switchSound.setOnCheckedChangeListener { _, isChecked -> onSoundToggled(isChecked) }

        // Reminder
        switchReminder.isChecked = settings.dailyReminderEnabled
        switchReminder.setOnCheckedChangeListener { _, isChecked -> onReminderToggled(isChecked) }

        // Flame Reminder
        switchFlameReminder.isChecked = settings.flameReminderEnabled
        switchFlameReminder.setOnCheckedChangeListener { _, isChecked -> onFlameReminderToggled(isChecked) }
    }

    /**
     * Stores the flag and logs it as a string, for example "true".
     */
    private fun onSharpsToggled(isChecked: Boolean) {
        settings.includeSharps = isChecked
        Analytics.logSetting("include_sharps", isChecked.toString())
    }

    /**
     * Same pattern as the sharps switch, writing soundFeedback instead.
     */
    private fun onSoundToggled(isChecked: Boolean) {
        settings.soundFeedback = isChecked
        Analytics.logSetting("sound_feedback", isChecked.toString())
    }

    /**
     * On API 33 and up, without POST_NOTIFICATIONS, this launches the permission request and
     * returns without saving anything; the switch stays on until onNotificationPermissionResult
     * either saves the setting or turns it back off.
     */
    private fun onReminderToggled(isChecked: Boolean) {
        if (isChecked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    return
                }
            }
            // Reached when the permission is granted or not needed: the setting is stored, the
            // alarm scheduled and the event logged.
            settings.dailyReminderEnabled = true
            ReminderScheduler.scheduleDaily(requireContext())
            Analytics.logSetting("daily_reminder", "true")
        } else {
            // Turning the reminder off stores false first, then cancels the pending alarm.
            settings.dailyReminderEnabled = false
            val context = requireContext()
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // AlarmManager.cancel removes an alarm only if this PendingIntent matches the
            // scheduled one, which means the same request code and an equal Intent, here one aimed
            // at ReminderReceiver.
            val pi = PendingIntent.getBroadcast(
                context, 2001,
                Intent(context, ReminderReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Cancels only the alarm that matches this broadcast PendingIntent; the daily reminder
            // setting has already been stored as false above.
            alarmManager.cancel(pi)
            Analytics.logSetting("daily_reminder", "false")
        }
    }

    /**
     * Unlike the daily reminder, a missing notification permission here is not requested; the
     * switch is simply turned back off.
     */
    private fun onFlameReminderToggled(isChecked: Boolean) {
        if (isChecked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // Changing isChecked in code calls this handler again with false, which stores
                // false, cancels any flame alarm and logs "false".
                switchFlameReminder.isChecked = false
            } else {
                // Reached when the permission is granted or the device is below API 33.
                settings.flameReminderEnabled = true
                ReminderScheduler.scheduleFlame(requireContext())
                Analytics.logSetting("flame_reminder", "true")
            }
        } else {
            // Mirrors the daily reminder's off branch, using request code 2002 and
            // FlameReminderReceiver for the PendingIntent.
            settings.flameReminderEnabled = false
            val context = requireContext()
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = PendingIntent.getBroadcast(
                context, 2002,
                Intent(context, FlameReminderReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Cancels only the alarm that matches this broadcast PendingIntent, for the flame
            // reminder's receiver.
            alarmManager.cancel(pi)
            Analytics.logSetting("flame_reminder", "false")
        }
    }

    /**
     * Completes the daily reminder toggle that onReminderToggled left pending while it waited for
     * the permission answer.
     */
    private fun onNotificationPermissionResult(granted: Boolean) {
        if (granted) {
            // Repeats the enabling steps that onReminderToggled skipped when it returned early.
            settings.dailyReminderEnabled = true
            ReminderScheduler.scheduleDaily(requireContext())
            Analytics.logSetting("daily_reminder", "true")
        } else {
            // Calls onReminderToggled(false) through the switch listener, which stores false,
            // cancels the daily alarm and logs "false" before the next line stores false again.
            switchReminder.isChecked = false
            settings.dailyReminderEnabled = false
        }
    }

    // --- Daily Goal ---

    private fun setupDailyGoalButtons(view: View) {
        // The ids and goalValues lists are paired by index, so tapping the third button (i = 2)
        // stores a goal of 50.
        val ids = listOf(R.id.goal_0, R.id.goal_20, R.id.goal_50, R.id.goal_100)
        // Bound here rather than in bindViews, so this field is not ready until this step runs.
        dailyGoalButtons = ids.map { view.findViewById(it) }
        // The goal choices, matched by index to the buttons above, with 0 as the first option.
        val goalValues = listOf(0, 20, 50, 100)
        for ((i, btn) in dailyGoalButtons.withIndex()) {
            // Each listener passes its index into the shared goal list.
            btn.setOnClickListener { onDailyGoalClicked(goalValues, i, it) }
        }
        // Highlights the saved goal, if a theme is already available.
        updateDailyGoalSelection(settings.dailyGoal)
    }

    /**
     * Stores, logs and highlights the same chosen value in that order.
     */
    private fun onDailyGoalClicked(goalValues: List<Int>, index: Int, view: View) {
        settings.dailyGoal = goalValues[index]
        Analytics.logSetting("daily_goal", goalValues[index].toString())
        updateDailyGoalSelection(goalValues[index])
    }

    /**
     * Returns without painting when no theme is set yet; a stored goal that is not one of 0, 20,
     * 50 or 100 (for example 30) leaves every button unselected.
     */
    private fun updateDailyGoalSelection(current: Int) {
        val theme = ThemeManager.currentTheme.value ?: return
        val goalValues = listOf(0, 20, 50, 100)
        for ((i, btn) in dailyGoalButtons.withIndex()) {
            if (goalValues[i] == current) {
                btn.setBackgroundColor(theme.accent)
                btn.setTextColor(theme.background)
            } else {
                btn.setBackgroundColor(Color.TRANSPARENT)
                btn.setTextColor(theme.textSecondary)
            }
        }
    }

    // --- Note Naming ---

    private fun setupNoteNamingButtons(view: View) {
        // As with the goals, the button order matches namings by index.
        val ids = listOf(R.id.naming_letter, R.id.naming_solfege)
        // Bound here rather than in bindViews, like the goal buttons.
        noteNamingButtons = ids.map { view.findViewById(it) }
        // These exact strings are what is stored in settings.noteNaming and compared in
        // updateNoteNamingSelection.
        val namings = listOf("letter", "solfege")
        for ((i, btn) in noteNamingButtons.withIndex()) {
            btn.setOnClickListener { onNoteNamingClicked(namings, i, it) }
        }
        // Highlights the saved naming style, if a theme is already available.
        updateNoteNamingSelection(settings.noteNaming)
    }

    /**
     * Stores, logs and highlights the chosen naming string.
     */
    private fun onNoteNamingClicked(namings: List<String>, index: Int, view: View) {
        settings.noteNaming = namings[index]
        Analytics.logSetting("note_naming", namings[index])
        updateNoteNamingSelection(namings[index])
    }

    /**
     * Returns early when no theme exists; a stored value other than "letter" or "solfege" leaves
     * both buttons unselected.
     */
    private fun updateNoteNamingSelection(current: String) {
        val theme = ThemeManager.currentTheme.value ?: return
        val namings = listOf("letter", "solfege")
        for ((i, btn) in noteNamingButtons.withIndex()) {
            if (namings[i] == current) {
                btn.setBackgroundColor(theme.accent)
                btn.setTextColor(theme.background)
            } else {
                btn.setBackgroundColor(Color.TRANSPARENT)
                btn.setTextColor(theme.textSecondary)
            }
        }
    }

    // --- Note Range Slider ---

    private fun setupRangeSlider() {
        // The stored range ends are integer pitches that the slider holds as floats.
        val lowPitch = settings.noteRangeLow
        val highPitch = settings.noteRangeHigh

        // Set before the change listener is attached, so this first placement does not write back
        // to settings; Material's RangeSlider rejects values outside its valueFrom to valueTo
        // range.
        rangeSlider.setValues(lowPitch.toFloat(), highPitch.toFloat())
        // Fills in the label from settings before the user moves either thumb.
        updateRangeLabel()

        // Fires on each step of a drag, so settings and the label follow the thumbs continuously.
        rangeSlider.addOnChangeListener { slider, value, fromUser ->
            onRangeSliderChanged(slider, value, fromUser)
        }
        // Analytics is sent only once the touch ends, so one drag logs a single low and high pair
        // instead of one pair for each step.
        rangeSlider.addOnSliderTouchListener(object : RangeSlider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: RangeSlider) {}
            override fun onStopTrackingTouch(slider: RangeSlider) {
                // Index 0 and 1 are the two thumbs, in the order they were given to setValues.
                Analytics.logSetting("note_range_low", slider.values[0].toInt().toString())
                Analytics.logSetting("note_range_high", slider.values[1].toInt().toString())
            }
        })
    }

    /**
     * Ignores which thumb moved and re-reads both, so both stored ends always match the slider;
     * toInt truncates, so 60.0 becomes 60.
     */
    private fun onRangeSliderChanged(slider: RangeSlider, value: Float, fromUser: Boolean) {
        settings.noteRangeLow = slider.values[0].toInt()
        settings.noteRangeHigh = slider.values[1].toInt()
        updateRangeLabel()
    }

    /**
     * Converts both stored pitches through MusicNote.fromPitch, so the label reflects what was
     * saved rather than the raw slider floats.
     */
    private fun updateRangeLabel() {
        val low = MusicNote.fromPitch(settings.noteRangeLow)
        val high = MusicNote.fromPitch(settings.noteRangeHigh)
        tvRangeValue.text = "${low.displayName} - ${high.displayName}"
    }

    // --- Display Name ---

    private fun setupDisplayName(view: View) {
        // The display name field is bound here rather than in bindViews.
        etDisplayName = view.findViewById(R.id.et_display_name)
        // The leaderboard service supplies both the starting name and the preferences that edits
        // are written to.
        val leaderboard = LeaderboardService.getInstance(requireContext())

        // setText runs before the watcher is attached, so loading the saved name does not rewrite
        // it.
        etDisplayName.setText(leaderboard.displayName)
        // Saves on every edit rather than on submit.
        etDisplayName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each keystroke writes to the leaderboard preferences under
            // "leaderboard_displayName"; if 15 characters are typed, the field shows all 15 but
            // only the first 12 are stored.
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    val text = it.toString().take(12)
                    // Stored name is capped at 12 characters
                    leaderboard.prefs.edit().putString("leaderboard_displayName", text.take(12)).apply()
                }
            }
        })
    }

    // --- About ---

    private fun setupAboutRows(view: View) {
        // Each About row delegates to a helper that starts an external activity.
        view.findViewById<View>(R.id.row_rate).setOnClickListener { onAboutPlayStoreClicked(it) }
        view.findViewById<View>(R.id.row_feedback).setOnClickListener { onFeedbackClicked(it) }
        view.findViewById<View>(R.id.row_share).setOnClickListener { onShareClicked(it) }
    }

    private fun setupVersion(view: View) {
        // Fills the two placeholders of the settings_version string with fixed values.
        view.findViewById<TextView>(R.id.tv_version).text = getString(R.string.settings_version, "6.5", "10")
    }

    private fun onAboutPlayStoreClicked(view: View) { openPlayStore() }
    private fun onFeedbackClicked(view: View) { openFeedback() }
    private fun onShareClicked(view: View) { shareApp() }

    /**
     * Tries the market scheme first; if no app handles it, startActivity throws and the catch
     * opens the same listing through the web URL.
     */
    private fun openPlayStore() {
        val pkg = requireContext().packageName
        try {
            // Uses the running app's package name, so the listing opened is this app's own.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
        } catch (e: Exception) {
            // The fallback itself has no catch, so a device with no app for either link throws
            // from here.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")))
        }
    }

    private fun openFeedback() {
        // Starts with blank lines so the user types above the separator and the device details
        // stay at the bottom of the message.
        val debugInfo = buildString {
            append("\n\n\n---\n")
            append("App: Android 6.5 (10)\n")
            append("OS: Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
            append("Device: ${Build.MANUFACTURER} ${Build.MODEL}\n")
            append("Language: ${ConfigurationCompat.getLocales(resources.configuration)[0]?.toLanguageTag()}")
        }
        // ACTION_SENDTO with a mailto: URI limits the choice to email apps, and the recipient,
        // subject and body go in as extras.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
            putExtra(Intent.EXTRA_SUBJECT, "iMS Feedback (Android 6.5)")
            putExtra(Intent.EXTRA_TEXT, debugInfo)
        }
        // When no email app can take the intent, the support address is copied to the clipboard
        // and a toast says so.
        try { startActivity(intent) } catch (e: Exception) {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("email", "support@mail.example"))
            Toast.makeText(requireContext(), getString(R.string.settings_feedback_copied), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shares a localized message followed by the store web link through a system chooser.
     */
    private fun shareApp() {
        val pkg = requireContext().packageName
        val shareText = getString(R.string.settings_share_text)
        val playStoreUrl = "https://play.google.com/store/apps/details?id=$pkg"
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "$shareText\n$playStoreUrl")
        }
        // createChooser shows a picker each time instead of reusing a default sharing app.
        startActivity(Intent.createChooser(intent, getString(R.string.settings_share_subject)))
    }

    // --- Subscription Section ---

    private fun setupSubscriptionSection(view: View) {
        // Builds the subscription section entirely in code, using the current theme or
        // ThemeColors.LIGHT if none is set, and uses density to turn dp sizes into pixels.
        val theme = ThemeManager.currentTheme.value ?: ThemeColors.LIGHT
        val density = resources.displayMetrics.density
        FeatureGate.getInstance(requireContext())
        // Insert the subscription section into the card's parent layout, before the section header
        val clefCard = view.findViewById<LinearLayout>(R.id.card_practice).parent as LinearLayout
        // The views are inserted into the parent of the card_practice card, at the index of the
        // About header: if that header sits at index 5, the new header takes 5, About moves to 6,
        // the card is added at 6 and About ends up at 7.
        val clefCardIndex = clefCard.indexOfChild(view.findViewById<TextView>(R.id.header_about))

        // --- Subscription header ---
        val headerResId = resources.getIdentifier("settings_subscription_header", "string", requireContext().packageName)
        // Each resource looked up by name falls back to a fixed English string when getIdentifier
        // returns 0.
        val headerStr = if (headerResId != 0) getString(headerResId) else "SUBSCRIPTION"
        val header = TextView(requireContext()).apply {
            text = headerStr
            textSize = 12f
            setTextColor(theme.textPrimary)
            isAllCaps = true
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // 24 dp above and 10 dp below, which is 48 px and 20 px at density 2.0.
                topMargin = (24 * density).toInt()
                bottomMargin = (10 * density).toInt()
            }
        }
        // Pushes the About header down by one position, which is why the card below goes in at
        // clefCardIndex + 1.
        clefCard.addView(header, clefCardIndex)

        // --- Card container ---
        val card = MaterialCardView(requireContext(), null).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // 12 dp corner radius, converted to pixels because radius takes pixels.
            radius = 12 * density
            cardElevation = 0f
            strokeWidth = 0
            setCardBackgroundColor(theme.cardColor)
        }
        // Kept so applyTheme can recolor the card later; it stays null until this method has run.
        subscriptionCard = card

        val cardLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // --- Subscription info row ---
        val infoRow = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // 16 dp padding on every side, the same as the rows made by buildSettingsRow.
            val padPx = (16 * density).toInt()
            setPadding(padPx, padPx, padPx, padPx)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        // The star has a fixed width of 24 dp so the text column lines up the same way in every
        // row.
        val starIcon = TextView(requireContext()).apply {
            text = "★"
            textSize = 18f
            setTextColor(theme.accent)
            layoutParams = LinearLayout.LayoutParams(
                (24 * density).toInt(),
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        infoRow.addView(starIcon)

        val textCol = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // A width of 0 with weight 1 lets the text column take all the width left after the
            // star.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply { marginStart = (12 * density).toInt() }
        }
        val subLabelResId = resources.getIdentifier("settings_subscription_tier_label", "string", requireContext().packageName)
        val subLabelStr = if (subLabelResId != 0) getString(subLabelResId) else "Subscription"
        val subLabel = TextView(requireContext()).apply {
            text = subLabelStr
            textSize = 14f
            setTextColor(theme.textSecondary)
        }
        textCol.addView(subLabel)

        val tierResId = resources.getIdentifier("settings_subscription_tier_pro", "string", requireContext().packageName)
        val tierStr = if (tierResId != 0) getString(tierResId) else "Pro"
        val tierName = TextView(requireContext()).apply {
            text = tierStr
            textSize = 12f
            setTextColor(theme.textPrimary)
        }
        textCol.addView(tierName)
        infoRow.addView(textCol)
        cardLayout.addView(infoRow)

        // Divider
        val dividerColor = ColorUtils.setAlphaComponent(theme.textPrimary, 77)
        // One pixel high at any density, because the height is given in raw pixels.
        val divider1 = View(requireContext()).apply {
            setBackgroundColor(dividerColor)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        }
        cardLayout.addView(divider1)

        // Manage Subscription row
        val manageResId = resources.getIdentifier("settings_manage_subscription", "string", requireContext().packageName)
        val manageStr = if (manageResId != 0) getString(manageResId) else "Manage Subscription"
        // Builds a label row with a chevron that calls onManageSubscriptionClicked when tapped.
        val manageRow = buildSettingsRow(manageStr, theme) { onManageSubscriptionClicked() }
        cardLayout.addView(manageRow)

        // Divider
        val divider2 = View(requireContext()).apply {
            setBackgroundColor(dividerColor)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        }
        cardLayout.addView(divider2)

        // Restore Purchases row
        val restoreStr = getString(R.string.settings_restore_purchases)
        // Only this label is read directly from R.string, not looked up by name.
        val restoreRow = buildSettingsRow(restoreStr, theme) { onRestorePurchasesClicked() }
        cardLayout.addView(restoreRow)

        card.addView(cardLayout)
        // Adds the finished card just below the new header and above the About header.
        clefCard.addView(card, clefCardIndex + 1)
    }

    /**
     * Opens the paywall screen with LOCKED_FEATURE as the reason it was shown.
     */
    private fun openPaywall() {
        val paywallIntent = PaywallActivity.newIntent(requireContext(), PaywallTrigger.LOCKED_FEATURE)
        startActivity(paywallIntent)
    }

    /**
     * Build a simple settings row with label + chevron.
     */
    private fun buildSettingsRow(label: String, theme: ThemeColors, onClick: () -> Unit): LinearLayout {
        // Sizes the 16 dp padding and the 18 dp chevron from the same density value.
        val density = resources.displayMetrics.density
        val row = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val padPx = (16 * density).toInt()
            setPadding(padPx, padPx, padPx, padPx)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Making the whole row clickable and focusable lets a tap anywhere on it, or keyboard
            // focus, run onClick.
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
        val labelView = TextView(row.context).apply {
            text = label
            textSize = 14f
            setTextColor(theme.textSecondary)
            // A width of 0 with weight 1 makes the label fill the row and pushes the chevron to
            // the end.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        row.addView(labelView)
        val chevron = ImageView(row.context).apply {
            setImageResource(R.drawable.ic_chevron)
            setColorFilter(theme.textPrimary)
            // The chevron is an 18 dp square tinted with textPrimary.
            layoutParams = LinearLayout.LayoutParams((18 * resources.displayMetrics.density).toInt(), (18 * resources.displayMetrics.density).toInt())
        }
        row.addView(chevron)
        return row
    }

    private fun onManageSubscriptionClicked() { openSubscriptionManagement() }
    /**
     * Starts two async queries, one for one-time products and one for subscriptions; each callback
     * passes its list to handlePurchases separately, ignores the billing result, and the two may
     * finish in either order.
     */
    private fun onRestorePurchasesClicked() {
        val billingManager = settingsViewModel.billingManager
        val billingClient = billingManager.billingClient
        // In-app purchases
        billingClient.queryPurchasesAsync("inapp") { _, purchases -> billingManager.handlePurchases(purchases) }
        // Subscriptions
        billingClient.queryPurchasesAsync("subs") { _, purchases -> billingManager.handlePurchases(purchases) }
    }

    /**
     * Opens the store's subscriptions page; if no app can handle it, the exception is swallowed
     * and nothing happens.
     */
    private fun openSubscriptionManagement() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")))
        } catch (e: Exception) {
        }
    }

    // --- Theme ---

    private fun applyTheme(theme: ThemeColors) {
        // Repaints every themed view each time the theme LiveData emits; it uses lateinit views,
        // so it depends on onViewCreated having assigned them before the observer was registered.
        rootView.findViewById<View>(R.id.settings_root).setBackgroundColor(theme.background)

        val textPrimary = theme.textPrimary
        rootView.findViewById<TextView>(R.id.label_theme).setTextColor(textPrimary)
        rootView.findViewById<TextView>(R.id.label_practice).setTextColor(textPrimary)
        rootView.findViewById<TextView>(R.id.header_about).setTextColor(textPrimary)

        val cardBg = theme.cardColor
        rootView.findViewById<MaterialCardView>(R.id.card_practice).setCardBackgroundColor(cardBg)

        // Labels
        val textSecondary = theme.textSecondary
        // All the practice card labels share the secondary text color.
        listOf(
            R.id.label_clef, R.id.label_sharps, R.id.label_sound, R.id.label_reminder, R.id.label_flame_reminder, R.id.label_range
        ).forEach { id ->
            rootView.findViewById<TextView>(id).setTextColor(textSecondary)
        }
        tvRangeValue.setTextColor(textPrimary)

        // Divider lines
        val dividerColor = ColorUtils.setAlphaComponent(textPrimary, 77)
        // These dividers sit in the XML layout; divider7 and divider8 in the About card are
        // colored further down.
        listOf(
            R.id.divider1, R.id.divider2, R.id.divider3, R.id.divider9, R.id.divider4, R.id.divider5, R.id.divider6
        ).forEach { id ->
            rootView.findViewById<View>(id).setBackgroundColor(dividerColor)
        }

        // Daily goal buttons
        rootView.findViewById<TextView>(R.id.label_daily_goal).setTextColor(textSecondary)
        // Selection colors depend on the theme, so the goal buttons are repainted, which also
        // fills in a highlight skipped earlier for lack of a theme.
        updateDailyGoalSelection(settings.dailyGoal)

        // Note naming buttons
        rootView.findViewById<TextView>(R.id.label_note_naming).setTextColor(textSecondary)
        // Same reason as the goal buttons, for the naming buttons.
        updateNoteNamingSelection(settings.noteNaming)

        // Range slider colors
        val accent = theme.accent
        // The active track and thumbs use the accent, and the inactive track uses the accent at an
        // alpha of 77, about 30 percent.
        rangeSlider.trackActiveTintList = ColorStateList.valueOf(accent)
        rangeSlider.trackInactiveTintList = ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, 77))
        rangeSlider.thumbTintList = ColorStateList.valueOf(accent)

        // Switch tints
        // The first matching state wins, so the empty state set must stay last as the unchecked
        // fallback.
        val thumbColors = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(accent, textPrimary)
        )
        // Checked thumbs use the accent and unchecked ones textPrimary, while the track uses the
        // accent at 128 (about 50 percent) or textPrimary at 77.
        switchSharps.thumbTintList = thumbColors
        switchSharps.trackTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(ColorUtils.setAlphaComponent(accent, 128), ColorUtils.setAlphaComponent(textPrimary, 77))
        )
        // The other switches reuse the tint lists just assigned to switchSharps, so all four
        // switches look the same.
        switchSound.thumbTintList = switchSharps.thumbTintList
        switchSound.trackTintList = switchSharps.trackTintList
        switchReminder.thumbTintList = switchSharps.thumbTintList
        switchReminder.trackTintList = switchSharps.trackTintList
        switchFlameReminder.thumbTintList = switchSharps.thumbTintList
        switchFlameReminder.trackTintList = switchSharps.trackTintList

        rootView.findViewById<TextView>(R.id.label_leaderboard).setTextColor(textPrimary)

        rootView.findViewById<MaterialCardView>(R.id.card_display_name).setCardBackgroundColor(cardBg)
        rootView.findViewById<TextView>(R.id.label_display_name).setTextColor(textSecondary)

        // Edit text
        etDisplayName.setTextColor(theme.accent)
        // The hint uses textPrimary at an alpha of 128, about half opacity.
        etDisplayName.setHintTextColor(ColorUtils.setAlphaComponent(theme.textPrimary, 128))

        rootView.findViewById<MaterialCardView>(R.id.card_about).setCardBackgroundColor(cardBg)
        rootView.findViewById<TextView>(R.id.label_rate).setTextColor(textSecondary)
        rootView.findViewById<TextView>(R.id.label_feedback).setTextColor(textSecondary)
        rootView.findViewById<TextView>(R.id.label_share).setTextColor(textSecondary)

        rootView.findViewById<ImageView>(R.id.icon_rate).setColorFilter(accent)
        rootView.findViewById<ImageView>(R.id.icon_feedback).setColorFilter(accent)
        rootView.findViewById<ImageView>(R.id.icon_share).setColorFilter(accent)

        rootView.findViewById<View>(R.id.divider7).setBackgroundColor(dividerColor)
        rootView.findViewById<View>(R.id.divider8).setBackgroundColor(dividerColor)

        // Version text
        rootView.findViewById<TextView>(R.id.tv_version).setTextColor(textPrimary)

        // The null-safe call recolors the subscription card only when setupSubscriptionSection has
        // built it.
        subscriptionCard?.setCardBackgroundColor(cardBg)

        // Update clef button selection backgrounds
        updateClefSelection(settings.clefType)
    }

    // --- Helpers ---

    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
}
