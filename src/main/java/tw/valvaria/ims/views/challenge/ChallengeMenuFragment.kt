/*
 * Builds the challenge menu screen from its layout, then adds three cards in code: a flame/streak
 * view under the title, a check-in card above the daily challenge card, and a leaderboard card
 * below the level card. onViewCreated looks up every layout view, wires click listeners that
 * navigate or open the check-in dialog, and starts a theme observer that recolours everything
 * through applyTheme. onResume then refreshes the parts that depend on stored progress: level
 * count, timed-challenge selection, daily challenge state, flame streak and check-in status. The
 * update methods read the current theme colours themselves, falling back to ThemeColors.DEFAULT,
 * so they can run before or after any theme change.
 */
package tw.valvaria.ims.views.challenge

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import tw.valvaria.ims.R
import tw.valvaria.ims.models.ClefType
import tw.valvaria.ims.models.LevelConfig
import ui.FlameRenderer
import managers.CheckinStore
import data.LevelUnlockStore
import managers.ShieldStore
import services.FlameStreak
import storage.TierStore
import theme.ThemeColors
import theme.ThemeManager

/**
 * The lateinit view fields are assigned only in onViewCreated, so anything that touches them,
 * including onResume and the theme observer, must run after that point in the fragment lifecycle.
 */
class ChallengeMenuFragment : Fragment() {

    /**
     * Time limit in milliseconds for the timed challenge; it must equal one of the values in
     * getTimeButtons for a button to show as selected, and it starts at 60000 so the 60-second
     * button is highlighted on first display.
     */
    private var selectedTime = DEFAULT_TIME

    private lateinit var rootView: ScrollView
    private lateinit var titleLabel: TextView
    private lateinit var cardTimed: CardView
    private lateinit var cardLevel: CardView
    private lateinit var timerIcon: ImageView
    private lateinit var timedTitle: TextView
    private lateinit var timedDesc: TextView
    private lateinit var levelIcon: ImageView
    private lateinit var levelTitle: TextView
    private lateinit var levelProgress: TextView
    private lateinit var levelDesc: TextView
    private lateinit var btnTime30: Button
    private lateinit var btnTime60: Button
    private lateinit var btnTime120: Button
    private lateinit var btnStart: MaterialButton
    private lateinit var btnSelectLevel: MaterialButton

    private lateinit var cardExamPrep: CardView
    private lateinit var examPrepIcon: ImageView
    private lateinit var examPrepTitle: TextView
    private lateinit var examPrepDesc: TextView
    private lateinit var examPrepLock: ImageView
    private lateinit var examPrepChevron: ImageView

    private lateinit var practiceModesHeader: TextView
    private lateinit var modeCards: List<CardView>
    private lateinit var modeIcons: List<ImageView>
    private lateinit var modeTitles: List<TextView>

    private lateinit var cardDaily: CardView
    private lateinit var dailyIcon: ImageView
    private lateinit var dailyTitle: TextView
    private lateinit var dailyCheck: ImageView
    private lateinit var dailyDesc: TextView
    private lateinit var btnDailyStart: MaterialButton

    /**
     * These views are created in code rather than found in the layout, so they stay null until the
     * matching setup method runs and every use goes through a safe call.
     */
    private var checkinCard: CardView? = null
    private var checkinTitle: TextView? = null
    private var checkinStatus: TextView? = null

    private var leaderboardCard: CardView? = null
    private var leaderboardTitle: TextView? = null
    private var leaderboardHint: TextView? = null
    /**
     * Tracks the flame view currently inserted under the title so updateFlameDisplay can remove it
     * before adding a new one instead of stacking copies.
     */
    private var flameContainer: LinearLayout? = null

    companion object {
        private const val DEFAULT_TIME = 60000L
        private const val MS_TO_SECONDS_DIVISOR = 1000
        /**
         * Alpha multipliers for the time buttons: 0.15 tints the selected fill, 0.3 fades the
         * unselected outline.
         */
        private const val COLOR_BUTTON_BACKGROUND_ALPHA = 0.15f
        private const val COLOR_BUTTON_STROKE_ALPHA = 0.3f
    }

    /**
     * Single source of the button-to-duration mapping, shared by the click listeners and by
     * updateTimeSelection, so adding a button here covers both wiring and highlighting.
     */
    private fun getTimeButtons(): List<Pair<Button, Long>> {
        return listOf(
            btnTime30 to 30000L,
            btnTime60 to 60000L,
            btnTime120 to 120000L
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_challenge_menu, container, false)
    }

    /**
     * Runs after onViewCreated each time the screen returns to the foreground, so values changed
     * on other screens, such as completed levels, the daily result or the streak, are re-read from
     * storage here rather than only once at creation.
     */
    override fun onResume() {
        super.onResume()
        updateLevelProgress()
        updateTimeSelection()
        updateDailyChallenge()
        updateFlameDisplay()
        updateCheckinCard()
    }

    /**
     * Binds views, sets up listeners and inserts the code-built cards; the order matters because
     * setupCheckinCard and setupLeaderboardCard find their insertion point through cardDaily and
     * cardLevel, which must already be bound.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootView = view.findViewById(R.id.rootScrollView)
        titleLabel = view.findViewById(R.id.challengeTitle)
        cardTimed = view.findViewById(R.id.cardTimedChallenge)
        cardLevel = view.findViewById(R.id.cardLevelChallenge)

        timerIcon = view.findViewById(R.id.timerIcon)
        timedTitle = view.findViewById(R.id.timedChallengeTitle)
        timedDesc = view.findViewById(R.id.timedChallengeDesc)

        levelIcon = view.findViewById(R.id.levelIcon)
        levelTitle = view.findViewById(R.id.levelChallengeTitle)
        levelProgress = view.findViewById(R.id.levelProgressText)
        levelDesc = view.findViewById(R.id.levelChallengeDesc)

        btnTime30 = view.findViewById(R.id.btnTime30)
        btnTime60 = view.findViewById(R.id.btnTime60)
        btnTime120 = view.findViewById(R.id.btnTime120)

        btnStart = view.findViewById(R.id.btnStart)
        btnSelectLevel = view.findViewById(R.id.btnSelectLevel)

        cardExamPrep = view.findViewById(R.id.cardExamPrep)
        examPrepIcon = view.findViewById(R.id.examPrepIcon)
        examPrepTitle = view.findViewById(R.id.examPrepTitle)
        examPrepDesc = view.findViewById(R.id.examPrepDesc)
        examPrepLock = view.findViewById(R.id.examPrepLock)
        examPrepChevron = view.findViewById(R.id.examPrepChevron)

        practiceModesHeader = view.findViewById(R.id.practiceModesHeader)
        modeCards = listOf(
            view.findViewById(R.id.cardModeGradeOne),
            view.findViewById(R.id.cardModeRead),
            view.findViewById(R.id.cardModeWrite)
        )
        modeIcons = listOf(
            view.findViewById(R.id.modeGradeOneIcon),
            view.findViewById(R.id.modeReadIcon),
            view.findViewById(R.id.modeWriteIcon)
        )
        modeTitles = listOf(
            view.findViewById(R.id.modeGradeOneTitle),
            view.findViewById(R.id.modeReadTitle),
            view.findViewById(R.id.modeWriteTitle)
        )

        cardDaily = view.findViewById(R.id.cardDailyChallenge)
        dailyIcon = view.findViewById(R.id.dailyIcon)
        dailyTitle = view.findViewById(R.id.dailyTitle)
        dailyCheck = view.findViewById(R.id.dailyCheck)
        dailyDesc = view.findViewById(R.id.dailyDesc)
        btnDailyStart = view.findViewById(R.id.btnDailyStart)

        btnDailyStart.setOnClickListener {
            // Returns quietly if the fragment is detached by the time the click arrives.
            val ctx = context ?: return@setOnClickListener
            val daily = FlameStreak.daily.getInstance(ctx)
            // Re-checks completion at click time, because the button could still be visible if the
            // challenge was finished without this screen refreshing.
            if (daily.isCompletedToday()) return@setOnClickListener

            val challenge = FlameStreak.todayChallenge()
            // Packs every field of today's challenge into the arguments and marks the run with
            // isDaily, while the plain timed start below sends only timeLimit through the same
            // navigation action.
            val args = Bundle().apply {
                putLong("timeLimit", challenge.timeLimit)
                putString("dailyDate", challenge.date)
                putString("dailyClef", challenge.clef.name)
                putInt("dailyRangeLow", challenge.rangeLow)
                putInt("dailyRangeHigh", challenge.rangeHigh)
                putBoolean("dailySharps", challenge.sharps)
                putBoolean("isDaily", true)
            }
            findNavController().navigate(R.id.action_challengeMenu_to_settings, args)
        }

        btnTime30.text =
            getString(R.string.time_seconds_format, 30)
        // DEFAULT_TIME.toInt() / 1000 gives 60000 / 1000 = 60, so the middle button shows the same
        // 60 seconds as its mapped value.
        btnTime60.text =
            getString(R.string.time_seconds_format, DEFAULT_TIME.toInt() / MS_TO_SECONDS_DIVISOR)
        btnTime120.text =
            getString(R.string.time_seconds_format, 120)

        // Each listener captures its own duration, updates selectedTime and redraws all three
        // buttons so only the clicked one stays highlighted.
        for ((button, time) in getTimeButtons()) {
            button.setOnClickListener {
                selectedTime = time
                updateTimeSelection()
            }
        }

        btnStart.setOnClickListener {
            val args = Bundle().apply {
                putLong("timeLimit", selectedTime)
            }
            findNavController().navigate(R.id.action_challengeMenu_to_settings, args)
        }

        // The button and the whole level card lead to the same destination, so either tap works.
        btnSelectLevel.setOnClickListener {
            findNavController().navigate(R.id.levelMapFragment)
        }

        cardLevel.setOnClickListener {
            findNavController().navigate(R.id.levelMapFragment)
        }

        // zip pairs cards and destinations by position and stops at the shorter list, so the order
        // here must match the order of modeCards: grade one, read, write.
        val destinations = listOf(R.id.scaleFragment, R.id.arpeggioFragment, R.id.wouImDrillFragment)
        modeCards.zip(destinations).forEach { (card, destinationId) ->
            card.setOnClickListener {
                findNavController().navigate(destinationId)
            }
        }

        cardExamPrep.setOnClickListener {
            findNavController().navigate(R.id.examPrepFragment)
        }

        // These helpers insert views into the layout's LinearLayouts, so they run after the static
        // views are bound.
        setupFlameDisplay(view)
        setupCheckinCard(view)
        setupLeaderboardCard(view)

        // The observer is tied to the view lifecycle, so it stops with the view and is not left
        // pointing at destroyed views; every colour delivered is passed to applyTheme.
        ThemeManager.currentTheme.observe(viewLifecycleOwner) { colors ->
            applyTheme(colors)
        }
    }

    /**
     * Builds the first flame view from the refreshed streak and the current shield level; onResume
     * runs right after and replaces it through updateFlameDisplay, and flameContainer is what lets
     * that replacement remove this one.
     */
    private fun setupFlameDisplay(view: View) {
        val ctx = context ?: return
        val dp = resources.displayMetrics.density
        val colors = ThemeManager.currentTheme.value ?: ThemeColors.DEFAULT
        val flame = FlameStreak.getInstance(ctx)
        flame.checkAndResetStreak()
        val streak = flame.currentStreak
        ShieldStore.getInstance(ctx)
        val level = ShieldStore.getCurrentFlameLevel()

        // When the renderer returns null nothing is inserted and flameContainer stays null.
        val container = FlameRenderer.buildFlameView(ctx, streak, level)
            ?: return

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Margins are given in dp and converted to pixels with the screen density; at density
            // 2.0, 20 dp becomes 40 px and 8 dp becomes 16 px.
            marginStart = (20 * dp).toInt()
            bottomMargin = (8 * dp).toInt()
        }
        container.layoutParams = params

        // The cast throws if the title's parent is not a LinearLayout; inserting at titleIndex + 1
        // places the flame directly below the title.
        val rootLayout = titleLabel.parent as LinearLayout
        val titleIndex = rootLayout.indexOfChild(titleLabel)
        rootLayout.addView(container, titleIndex + 1)
        flameContainer = container
    }

    /**
     * Reloads the streak and shield level, removes any flame view added earlier, then builds and
     * inserts a new one in the same spot with the same margins as setupFlameDisplay.
     */
    private fun updateFlameDisplay() {
        val ctx = context ?: return
        val flame = FlameStreak.getInstance(ctx)
        flame.checkAndResetStreak()
        val streak = flame.currentStreak
        ShieldStore.getInstance(ctx)
        val shieldLevel = ShieldStore.getCurrentFlameLevel()

        // Remove old flame container if present
        flameContainer?.let { old ->
            (old.parent as? LinearLayout)?.removeView(old)
        }
        // Cleared before rebuilding so that, if the renderer returns null, no stale reference to a
        // removed view is kept.
        flameContainer = null

        val container = FlameRenderer.buildFlameView(ctx, streak, shieldLevel)
            ?: return

        val dp = resources.displayMetrics.density
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            marginStart = (20 * dp).toInt()
            bottomMargin = (8 * dp).toInt()
        }
        container.layoutParams = params

        val rootLayout = titleLabel.parent as LinearLayout
        val titleIndex = rootLayout.indexOfChild(titleLabel)
        rootLayout.addView(container, titleIndex + 1)
        flameContainer = container
    }

    private fun setupCheckinCard(view: View) {
        val ctx = context ?: return
        val dp = resources.displayMetrics.density
        val colors = ThemeManager.currentTheme.value ?: ThemeColors.DEFAULT

        // Insert daily checkin card before daily challenge card
        val parentLayout = cardDaily.parent as LinearLayout
        // The card spans the full width with 20 dp side margins and a 16 dp bottom margin that
        // keeps it separate from the daily card it sits above; elevation 0 leaves its look to the
        // background colour alone.
        val card = CardView(requireContext()).apply {
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            val margin = (16 * dp).toInt()
            val horizontalMargin = (20 * dp).toInt()
            params.bottomMargin = margin
            params.marginStart = horizontalMargin
            params.marginEnd = horizontalMargin
            layoutParams = params
            radius = 16 * dp
            cardElevation = 0f
            setCardBackgroundColor(colors.card)
        }

        val inner = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val pad = (16 * dp).toInt()
            setPadding(pad, pad, pad, pad)
        }

        val title = TextView(requireContext()).apply {
            text = getString(R.string.checkin_title)
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(colors.title)
            // Zero width with weight 1 makes the title take all the leftover row width, pushing
            // the status view to the end of the row.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        inner.addView(title)
        checkinTitle = title

        val status = TextView(requireContext()).apply {
            textSize = 12f
            setTextColor(colors.subText)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        inner.addView(status)
        checkinStatus = status

        card.addView(inner)
        val index = parentLayout.indexOfChild(cardDaily)
        // Inserting at the daily card's own index shifts the daily card down one place, so the
        // check-in card ends up directly above it.
        parentLayout.addView(card, index)
        checkinCard = card

        card.setOnClickListener {
            // Opens the check-in dialog through the parent fragment manager under a fixed tag.
            // The menu stays resumed under the dialog, so the card is refreshed when it goes.
            CheckinDialogFragment().apply {
                lifecycle.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) updateCheckinCard()
                })
            }.show(parentFragmentManager, "checkin_dialog")
        }

        // Fills the status icon straight away so the card is not empty before the first onResume.
        updateCheckinCard()
    }

    /**
     * Builds the leaderboard card the same way as the check-in card but with a top margin, because
     * it is placed after another card, and it needs no stored state to show.
     */
    private fun setupLeaderboardCard(view: View) {
        val dp = resources.displayMetrics.density
        val colors = ThemeManager.currentTheme.value ?: ThemeColors.DEFAULT

        // Insert leaderboard card after level card
        val parentLayout = cardLevel.parent as LinearLayout
        val card = CardView(requireContext()).apply {
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            val margin = (16 * dp).toInt()
            val horizontalMargin = (20 * dp).toInt()
            params.topMargin = margin
            params.marginStart = horizontalMargin
            params.marginEnd = horizontalMargin
            layoutParams = params
            radius = 16 * dp
            cardElevation = 0f
            setCardBackgroundColor(colors.card)
        }

        val inner = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val pad = (16 * dp).toInt()
            setPadding(pad, pad, pad, pad)
        }

        val title = TextView(requireContext()).apply {
            text = getString(R.string.leaderboard_title)
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
            // No text colour is set when the title is created; it is set once the card is inserted
            // below and again on every theme change in applyTheme.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        inner.addView(title)
        leaderboardTitle = title

        val hint = TextView(requireContext()).apply {
            textSize = 12f
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        inner.addView(hint)
        leaderboardHint = hint

        card.addView(inner)
        val index = parentLayout.indexOfChild(cardLevel)
        // index + 1 places the card directly after the level card.
        parentLayout.addView(card, index + 1)
        leaderboardCard = card

        // Apply initial colors
        title.setTextColor(colors.title)
        // mutate gives this drawable its own state so tinting it does not recolour other uses of
        // the same resource; explicit bounds are needed because setCompoundDrawablesRelative draws
        // a drawable at the bounds it already has, here 14 dp square.
        val starIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_star)?.mutate()
        starIcon?.setBounds(0, 0, (14 * dp).toInt(), (14 * dp).toInt())
        starIcon?.let { DrawableCompat.setTint(it, colors.subText) }
        hint.setCompoundDrawablesRelative(starIcon, null, null, null)
        hint.text = ""

        card.setOnClickListener {
            findNavController().navigate(R.id.leaderboardFragment)
        }
    }

    /**
     * Called from setupCheckinCard, onResume and applyTheme; it shows a check tinted with the
     * success colour when today is checked in, otherwise a star tinted with the sub-text colour.
     * The safe calls make it a no-op until setupCheckinCard has created the status view.
     */
    private fun updateCheckinCard() {
        val ctx = context ?: return
        val checkin = CheckinStore.getInstance(ctx)
        val colors = ThemeManager.currentTheme.value ?: ThemeColors.DEFAULT

        if (checkin.isCheckedInToday()) {
            val checkIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_check)?.mutate()
            // Bounds are set to 14 dp square before attaching, as setCompoundDrawablesRelative
            // requires; at density 3.0 that is 42 px.
            checkIcon?.setBounds(0, 0, (14 * resources.displayMetrics.density).toInt(), (14 * resources.displayMetrics.density).toInt())
            checkIcon?.let { DrawableCompat.setTint(it, colors.success) }
            checkinStatus?.setCompoundDrawablesRelative(checkIcon, null, null, null)
            checkinStatus?.text = ""
        } else {
            val starIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_star)?.mutate()
            starIcon?.setBounds(0, 0, (14 * resources.displayMetrics.density).toInt(), (14 * resources.displayMetrics.density).toInt())
            starIcon?.let { DrawableCompat.setTint(it, colors.subText) }
            checkinStatus?.setCompoundDrawablesRelative(starIcon, null, null, null)
            checkinStatus?.text = ""
        }
    }

    /**
     * Switches the daily card between two states: when done, it shows the check mark, hides the
     * start button and prints today's result in the success colour; otherwise it shows the clef
     * and duration of today's challenge with the start button visible.
     */
    private fun updateDailyChallenge() {
        val ctx = context ?: return
        val daily = FlameStreak.daily.getInstance(ctx)
        val colors = ThemeManager.currentTheme.value ?: ThemeColors.DEFAULT

        if (daily.isCompletedToday()) {
            val today = FlameStreak.todayKey()
            // Looks up today's record by matching its date against todayKey; if none matches, the
            // shorter done message is used instead of the detailed one.
            val record = daily.loadRecords().find { it.dateString == today }
            dailyCheck.visibility = View.VISIBLE
            dailyCheck.setColorFilter(colors.success)
            btnDailyStart.visibility = View.GONE
            val color = colors.success
            if (record != null) {
                // The percent is rounded to a whole number with a literal percent sign, for
                // example 87.6 becomes "88%".
                val pctText = String.format("%.0f%%", record.accuracy)
                dailyDesc.text = getString(R.string.daily_challenge_done, record.correct, record.correct + record.errors, pctText)
                dailyDesc.setTextColor(color)
            } else {
                dailyDesc.text = getString(R.string.daily_challenge_done_short)
                dailyDesc.setTextColor(color)
            }
        } else {
            dailyCheck.visibility = View.GONE
            btnDailyStart.visibility = View.VISIBLE
            // The when must cover every ClefType value, so adding one requires a new label here.
            val challenge = FlameStreak.todayChallenge()
            val clefName = when (challenge.clef) {
                ClefType.TREBLE -> getString(R.string.clef_treble)
                ClefType.BASS -> getString(R.string.clef_bass)
                ClefType.MIXED -> getString(R.string.clef_mixed)
            }
            // timeLimit is in milliseconds and dividing a Long by the Int divisor stays integral,
            // so 90000 becomes 90 and 45500 becomes 45 seconds.
            val durationText = getString(R.string.time_seconds_format, (challenge.timeLimit / MS_TO_SECONDS_DIVISOR).toInt())
            dailyDesc.text = "$clefName \u00b7 $durationText"
            dailyDesc.setTextColor(colors.subText)
        }
    }

    /**
     * Shows how many levels are completed out of the number defined in LevelConfig, re-read on
     * every resume so completions made on the level screens appear on return.
     */
    private fun updateLevelProgress() {
        val ctx = context ?: return
        val progress = LevelUnlockStore.getInstance(ctx)
        val completed = progress.completedCount()
        val total = LevelConfig.allLevels.size
        levelProgress.text = getString(R.string.level_progress_format, completed, total)
    }

    /**
     * Rebuilds each time button's background with 10 dp corners and a 2 dp outline: the selected
     * one gets a faint accent fill, an accent outline and accent text, and the others a
     * transparent fill, a faded sub-text outline and sub-text text.
     */
    private fun updateTimeSelection() {
        val colors = ThemeManager.currentTheme.value ?: ThemeColors.DEFAULT
        for ((button, time) in getTimeButtons()) {
            // Exact comparison against selectedTime, so a value outside the three mapped durations
            // leaves every button unselected.
            if (time == selectedTime) {
                val bg = GradientDrawable().apply {
                    cornerRadius = 10 * resources.displayMetrics.density
                    // With an opaque accent, alpha 255 × 0.15 = 38.25 is truncated to 38, giving
                    // roughly a 15% tint of the accent.
                    setColor(adjustAlpha(colors.accent, COLOR_BUTTON_BACKGROUND_ALPHA))
                    setStroke(
                        (2 * resources.displayMetrics.density).toInt(),
                        colors.accent
                    )
                }
                button.background = bg
                button.setTextColor(colors.accent)
            } else {
                val bg = GradientDrawable().apply {
                    cornerRadius = 10 * resources.displayMetrics.density
                    setColor(Color.TRANSPARENT)
                    setStroke(
                        (2 * resources.displayMetrics.density).toInt(),
                        adjustAlpha(colors.subText, COLOR_BUTTON_STROKE_ALPHA)
                    )
                }
                button.background = bg
                button.setTextColor(colors.subText)
            }
        }
    }

    /**
     * Recolours every layout-bound and code-built view for the given theme; the start buttons keep
     * white text on an accent tint.
     */
    private fun applyTheme(colors: ThemeColors) {
        rootView.setBackgroundColor(colors.background)
        titleLabel.setTextColor(colors.title)

        cardTimed.setCardBackgroundColor(colors.card)
        timerIcon.setColorFilter(colors.accent)
        timedTitle.setTextColor(colors.title)
        timedDesc.setTextColor(colors.subText)

        btnStart.backgroundTintList = ColorStateList.valueOf(colors.accent)
        btnStart.setTextColor(Color.WHITE)

        cardLevel.setCardBackgroundColor(colors.card)
        levelIcon.setColorFilter(colors.accent)
        levelTitle.setTextColor(colors.title)
        levelProgress.setTextColor(colors.subText)
        levelDesc.setTextColor(colors.subText)

        btnSelectLevel.backgroundTintList = ColorStateList.valueOf(colors.accent)
        btnSelectLevel.setTextColor(Color.WHITE)

        practiceModesHeader.setTextColor(colors.subText)
        modeCards.forEach { it.setCardBackgroundColor(colors.card) }
        modeIcons.forEach { it.setColorFilter(colors.accent) }
        modeTitles.forEach { it.setTextColor(colors.title) }

        cardExamPrep.setCardBackgroundColor(colors.card)
        examPrepIcon.setColorFilter(colors.accent)
        examPrepTitle.setTextColor(colors.title)
        examPrepDesc.setTextColor(colors.subText)
        examPrepLock.setColorFilter(colors.subText)
        examPrepChevron.setColorFilter(colors.subText)
        TierStore.hasAccess(requireContext())
        examPrepLock.visibility = View.GONE

        cardDaily.setCardBackgroundColor(colors.card)
        dailyIcon.setColorFilter(colors.accent)
        dailyTitle.setTextColor(colors.title)
        btnDailyStart.backgroundTintList = ColorStateList.valueOf(colors.accent)
        btnDailyStart.setTextColor(Color.WHITE)
        // The daily, check-in and time-selection states choose their colours from the current
        // state, so they are recomputed here rather than recoloured directly; they read
        // ThemeManager.currentTheme.value, not the colors parameter.
        updateDailyChallenge()

        // The code-built cards are recoloured only when setup has created them, hence the safe
        // calls.
        checkinCard?.setCardBackgroundColor(colors.card)
        checkinTitle?.setTextColor(colors.title)
        updateCheckinCard()

        leaderboardCard?.setCardBackgroundColor(colors.card)
        leaderboardTitle?.setTextColor(colors.title)
        leaderboardHint?.setTextColor(colors.subText)

        updateTimeSelection()
    }

    /**
     * Keeps the colour's RGB and scales only its alpha by the factor.
     */
    private fun adjustAlpha(color: Int, factor: Float): Int {
        // coerceIn keeps the result inside 0 to 255 even when the factor is above 1 or negative; a
        // fully transparent input stays at 0.
        val alpha = (Color.alpha(color) * factor).toInt().coerceIn(0, 255)
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return Color.argb(alpha, red, green, blue)
    }
}
