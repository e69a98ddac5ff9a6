/*
 * Shows the practice statistics screen: today's totals, a seven-day bar chart, a mastery
 * percentage, the weakest notes, lifetime figures and an achievement grid. onViewCreated binds the
 * views, adds the chart, wires the click handlers and subscribes to the theme, then loadData fills
 * every section; onResume calls loadData again so the screen refreshes each time it returns to the
 * foreground. Theme changes recolour the inflated views and rebuild the two sections built in
 * code, the weak-note rows and the achievement cells, because those take their colours when they
 * are created. Counts come from PracticeRecordRepository, per-note accuracy from WeakNoteHolder,
 * and unlock state from AchievementService's preferences, where a stored timestamp of zero or more
 * marks an unlock.
 */
package tw.valvaria.ims.views.statistics

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import effects.CelebrationLauncher
import com.google.android.material.card.MaterialCardView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import services.AchievementService
import services.PracticeRecordRepository
import services.ProgressStore
import services.StatsUnlockManager
import services.WeakNoteHolder
import theme.ThemeColors
import theme.ThemeManager
import tw.valvaria.ims.R
import tw.valvaria.ims.models.Achievement
import tw.valvaria.ims.models.AchievementType
import tw.valvaria.ims.models.PracticeRecord
import tw.valvaria.ims.models.PracticeSettings

/**
 * Every lateinit view field is assigned in bindViews, called from onViewCreated; reading one
 * before that throws UninitializedPropertyAccessException.
 */
class StatisticsFragment : Fragment() {

    /**
     * Source of the today snapshot, the recent and full record lists and the current streak used
     * by loadData; assigned in onViewCreated before any loading.
     */
    private lateinit var scoreService: PracticeRecordRepository
    /**
     * Provides the SharedPreferences holding per-achievement unlock timestamps and the exam
     * progress values read while building the gallery.
     */
    private lateinit var achievementService: AchievementService

    private lateinit var tvCorrect: TextView
    private lateinit var tvErrors: TextView
    private lateinit var tvAccuracy: TextView
    private lateinit var tvSessions: TextView
    /**
     * Created in code by setupChart rather than inflated; loadData replaces its data and the theme
     * observer pushes colours into it.
     */
    private lateinit var chartView: WeeklyBarChartView
    /**
     * False shows only the first four achievements; only the View All handler sets it, to true,
     * and nothing here sets it back, so later loads keep showing all of them.
     */
    private var showAllAchievements = false

    private lateinit var tvTotalPracticed: TextView
    private lateinit var tvBestAccuracy: TextView
    private lateinit var tvStreak: TextView
    private lateinit var tvStreakLabel: TextView
    private lateinit var tvAchievementCount: TextView

    /**
     * Emptied and refilled on every gallery load; cells are placed two per row with explicit
     * column and row specs.
     */
    private lateinit var gridAchievements: GridLayout
    private lateinit var btnViewAll: Button

    // Mastery Map
    private lateinit var cardMasteryMap: MaterialCardView
    /**
     * Receives a whole-number percentage from 0 to 100 computed in loadMasteryMapData.
     */
    private lateinit var progressMastery: ProgressBar
    private lateinit var tvMasteryPercent: TextView

    // Detailed Analysis
    private lateinit var cardDetailedAnalysis: MaterialCardView
    private lateinit var tvDetailedCrown: ImageView

    // Needs Improvement
    private lateinit var cardNeedsImprovement: MaterialCardView
    /**
     * The child at index 0 is static layout content; loadNeedsImprovementData removes every child
     * after it before adding fresh rows.
     */
    private lateinit var layoutNeedsImprovement: LinearLayout

    /**
     * Inflates with attachToRoot false because the fragment manager adds the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_statistics, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        scoreService = PracticeRecordRepository.getInstance(requireContext())
        achievementService = AchievementService.getInstance(requireContext())

        // bindViews must run first: setupChart, the setup methods, the theme observer and loadData
        // all touch the lateinit fields it assigns.
        bindViews(view)
        setupChart(view)
        setupMasteryMapCard()
        setupDetailedAnalysisCard()
        setupViewAllButton()

        // Observing with viewLifecycleOwner stops delivery when the view is destroyed; once the
        // view lifecycle is started, a theme value already present is delivered immediately, so
        // colours and the rebuilt sections appear without waiting for a theme change.
        ThemeManager.currentTheme.observe(viewLifecycleOwner) { colors ->
            applyTheme(view, colors)
            chartView.setThemeColors(colors)
        }

        // Fills every section right away; onResume follows and calls loadData again, so the first
        // display loads twice.
        loadData()
    }

    override fun onResume() {
        super.onResume()
        // Reloads whenever the fragment resumes, for example after returning from the mastery map
        // or detailed analysis screens, so records added elsewhere show up.
        loadData()
    }

    private fun bindViews(v: View) {
        tvCorrect = v.findViewById(R.id.tvCorrect)
        tvErrors = v.findViewById(R.id.tvErrors)
        tvAccuracy = v.findViewById(R.id.tvAccuracy)
        tvSessions = v.findViewById(R.id.tvSessions)
        tvTotalPracticed = v.findViewById(R.id.tvTotalPracticed)
        tvBestAccuracy = v.findViewById(R.id.tvBestAccuracy)
        tvStreak = v.findViewById(R.id.tvStreak)
        tvStreakLabel = v.findViewById(R.id.tvStreakLabel)
        // The streak label is composed at runtime by joining two string resources with a single
        // space.
        tvStreakLabel.text = getString(R.string.statistics_weekly) + " " + getString(R.string.statistics_streak)

        tvAchievementCount = v.findViewById(R.id.tvAchievementCount)
        gridAchievements = v.findViewById(R.id.gridAchievements)
        btnViewAll = v.findViewById(R.id.btnViewAll)

        cardMasteryMap = v.findViewById(R.id.cardMasteryMap)
        progressMastery = v.findViewById(R.id.progressMastery)
        tvMasteryPercent = v.findViewById(R.id.tvMasteryPercent)

        cardDetailedAnalysis = v.findViewById(R.id.cardDetailedAnalysis)
        tvDetailedCrown = v.findViewById(R.id.tvDetailedCrown)

        cardNeedsImprovement = v.findViewById(R.id.cardNeedsImprovement)
        layoutNeedsImprovement = v.findViewById(R.id.layoutNeedsImprovement)
    }

    /**
     * Views that are only recoloured are looked up by id on each call; the fields hold the views
     * that loadData also writes to.
     */
    private fun applyTheme(v: View, c: ThemeColors) {
        v.findViewById<View>(R.id.fragmentRoot).setBackgroundColor(c.background)
        v.findViewById<MaterialCardView>(R.id.cardTodaySummary).setCardBackgroundColor(c.card)
        v.findViewById<TextView>(R.id.tvTitleTodaySummary).setTextColor(c.text)
        tvCorrect.setTextColor(c.correct)
        tvErrors.setTextColor(c.error)
        tvAccuracy.setTextColor(c.accent)
        // Fixed ARGB colour, applied the same in every theme.
        tvSessions.setTextColor(0xFFFF9500.toInt())
        v.findViewById<TextView>(R.id.labelCorrect).setTextColor(c.muted)
        v.findViewById<TextView>(R.id.labelErrors).setTextColor(c.muted)
        v.findViewById<TextView>(R.id.labelAccuracy).setTextColor(c.muted)
        v.findViewById<TextView>(R.id.labelSessions).setTextColor(c.muted)
        v.findViewById<MaterialCardView>(R.id.cardWeeklyOverview).setCardBackgroundColor(c.card)
        v.findViewById<TextView>(R.id.tvTitleWeeklyOverview).setTextColor(c.text)
        cardMasteryMap.setCardBackgroundColor(c.card)
        v.findViewById<ImageView>(R.id.iconMasteryMap).setColorFilter(c.accent)
        v.findViewById<TextView>(R.id.tvTitleMasteryMap).setTextColor(c.text)
        v.findViewById<TextView>(R.id.tvSubtitleMasteryMap).setTextColor(c.muted)
        // Lock icons use the muted colour with its alpha halved; for an opaque colour adjustAlpha
        // turns alpha 255 into 127.
        v.findViewById<ImageView>(R.id.iconLockMasteryMap).setColorFilter(adjustAlpha(c.muted, 0.5f))
        tvMasteryPercent.setTextColor(c.muted)

        cardDetailedAnalysis.setCardBackgroundColor(c.card)
        v.findViewById<ImageView>(R.id.iconDetailedAnalysis).setColorFilter(c.accent)
        v.findViewById<TextView>(R.id.tvTitleDetailedAnalysis).setTextColor(c.text)
        v.findViewById<TextView>(R.id.tvSubtitleDetailedAnalysis).setTextColor(c.muted)
        v.findViewById<ImageView>(R.id.iconLockDetailedAnalysis).setColorFilter(adjustAlpha(c.muted, 0.5f))

        cardNeedsImprovement.setCardBackgroundColor(c.card)
        v.findViewById<TextView>(R.id.tvTitleNeedsImprovement).setTextColor(c.text)
        v.findViewById<MaterialCardView>(R.id.cardLifetimeStats).setCardBackgroundColor(c.card)
        v.findViewById<TextView>(R.id.tvTitleLifetimeStats).setTextColor(c.text)
        tvTotalPracticed.setTextColor(c.accent)
        // Another fixed ARGB colour that does not follow the theme.
        tvBestAccuracy.setTextColor(0xFFFFCC00.toInt())
        tvStreak.setTextColor(c.correct)
        v.findViewById<TextView>(R.id.labelTotalPracticed).setTextColor(c.muted)
        v.findViewById<TextView>(R.id.labelBestAccuracy).setTextColor(c.muted)
        tvStreakLabel.setTextColor(c.muted)
        v.findViewById<MaterialCardView>(R.id.cardAchievements).setCardBackgroundColor(c.card)
        v.findViewById<TextView>(R.id.tvTitleAchievements).setTextColor(c.text)
        tvAchievementCount.setTextColor(c.muted)
        btnViewAll.setTextColor(c.accent)

        // The gallery and weak-note rows bake colours into views made in code, so they are rebuilt
        // here; this also fills a gallery that an earlier load left empty while the theme value
        // was still null.
        loadAchievementGallery()
        loadNeedsImprovementData()
    }

    // -- Chart setup --

    private fun setupChart(v: View) {
        // The chart view is built in code and stretched to fill the FrameLayout placeholder in the
        // layout.
        chartView = WeeklyBarChartView(requireContext())
        val chartContainer = v.findViewById<FrameLayout>(R.id.chartContainer)
        chartContainer.addView(
                chartView,
                FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        )
    }

    // -- Card setup --

    private fun setupMasteryMapCard() {
        cardMasteryMap.setOnClickListener {
            // Navigates through the nav graph action with no arguments or options;
            // findNavController throws if this fragment is not hosted inside a NavHostFragment.
            findNavController().navigate(R.id.action_statistics_to_masteryMap, null, null)
        }
    }

    private fun setupDetailedAnalysisCard() {
        cardDetailedAnalysis.setOnClickListener {
            // Same pattern as the mastery map card, using the detailed analysis action.
            findNavController().navigate(R.id.action_statistics_to_detailedAnalysis, null, null)
        }
    }

    private fun setupViewAllButton() {
        btnViewAll.setOnClickListener {
            // The flag is set before reloading so the rebuild includes every achievement; the
            // button then hides, and later loads keep it hidden because the flag stays true.
            showAllAchievements = true
            loadAchievementGallery()
            btnViewAll.visibility = View.GONE
        }
    }

    // -- Data loading --

    private fun loadData() {
        // One snapshot read supplies all four today figures shown in the summary card.
        val snap = scoreService.snapshot

        // Today summary
        tvCorrect.text = snap.todayCount.toString()
        tvErrors.text = snap.errors.toString()
        // formatPercent truncates, so an accuracy of 0.876 shows as 87%.
        tvAccuracy.text = formatPercent(snap.accuracy)
        tvSessions.text = snap.sessions.toString()

        // Weekly chart
        val records = scoreService.recentRecords()
        // Assigning data replaces all bars; buildWeeklyData always returns exactly seven days, the
        // last of them today.
        chartView.data = buildWeeklyData(records)

        // Mastery Map
        loadMasteryMapData()

        // Detailed Analysis
        StatsUnlockManager.getInstance(requireContext())
        tvDetailedCrown.visibility = View.GONE

        // Needs Improvement
        loadNeedsImprovementData()

        // Lifetime stats
        tvTotalPracticed.text = scoreService.records().sumOf { it.totalCount }.toString()

        // Only records with at least 10 notes qualify, so a 5-out-of-5 record cannot set the best;
        // with no qualifying record the value is 0.0.
        val bestAccuracy = scoreService.records().filter { it.totalCount >= 10 }.maxOfOrNull { it.accuracy } ?: 0.0
        // A best of zero, whether from no qualifying record or a real 0%, shows a dash instead of
        // 0%.
        tvBestAccuracy.text = if (bestAccuracy > 0) formatPercent(bestAccuracy) else "-"

        // Read once and used both for the text and the celebration check; since loadData runs on
        // every resume, the celebration launches again on each resume while the streak is 7 or
        // more.
        val streak = scoreService.currentStreak
        tvStreak.text = streak.toString()

        // Weekly streak milestone
        if (streak >= 7) CelebrationLauncher.launch(requireContext())

        // Achievement gallery
        loadAchievementGallery()

        // Sync progress
        val progressStore = ProgressStore.getInstance(requireContext())
        // Runs last, after every section has been filled, on each onViewCreated and onResume.
        progressStore.flush()
    }

    /**
     * A note counts as mastered at accuracy 0.80 or more with at least 3 attempts; notes with
     * fewer attempts count in neither total. Example: 5 notes with 3 or more attempts, 4 of them
     * at 0.80 or above, gives 4 / 5 = 80%.
     */
    private fun loadMasteryMapData() {
        val settings = PracticeSettings.getInstance(requireContext())
        // Only notes of the currently selected clef are counted.
        val clef = settings.clefType
        val weakStore = WeakNoteHolder.getInstance(requireContext())
        val clefNotes = weakStore.notesFor(clef)

        val mastered = clefNotes.count { it.accuracy >= 0.80 && it.totalAttempts >= 3 }
        // coerceAtLeast(1) keeps the division defined when no note has 3 attempts yet; mastered is
        // then 0 as well, so the result is 0%.
        val total = clefNotes.count { it.totalAttempts >= 3 }.coerceAtLeast(1)

        // toInt truncates: 2 mastered of 3 gives 66.66 and shows 66%.
        val percent = (mastered.toDouble() / total * 100).toInt()
        progressMastery.progress = percent
        tvMasteryPercent.text = "${percent}%"
    }

    /**
     * Rebuilds the weak-note rows from scratch; it is called from loadData and on every theme
     * change, so old rows must be removed first or they would pile up.
     */
    private fun loadNeedsImprovementData() {
        // Falls back to default colours when no theme has been published yet, while the gallery
        // builds nothing in that case.
        val colors = ThemeManager.currentTheme.value ?: ThemeColors.DEFAULT
        val d = resources.displayMetrics.density

        // Clear existing dynamic rows
        while (layoutNeedsImprovement.childCount > 1) {
            // Always removes index 1, so the loop ends with only the first child left.
            layoutNeedsImprovement.removeViewAt(1)
        }

        StatsUnlockManager.getInstance(requireContext())
        isDetailedUnlocked()
        val settings = PracticeSettings.getInstance(requireContext())
        val clef = settings.clefType
        val weakStore = WeakNoteHolder.getInstance(requireContext())
        // Asks WeakNoteHolder for the five weakest notes of the current clef.
        val worstNotes = weakStore.topWeakNotes(5, clef)

        if (worstNotes.isEmpty()) {
            // With no weak notes the whole card hides; a later call that finds notes makes it
            // visible again.
            cardNeedsImprovement.visibility = View.GONE
            return
        }

        cardNeedsImprovement.visibility = View.VISIBLE
        for (wn in worstNotes) {
            // Truncated percentage, so 0.666 shows 66%.
            val pct = (wn.accuracy * 100).toInt()
            val accidentalStr = wn.accidentalStr
            // Only SHARP and FLAT add a suffix; any other accidental string adds nothing. Example:
            // note F with SHARP gives the label F#.
            val label = wn.noteNameRaw + when (accidentalStr) {
                "SHARP" -> "#"
                "FLAT" -> "b"
                else -> ""
            }

            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (6 * d).toInt() }
            }

            // Note label
            row.addView(TextView(requireContext()).apply {
                text = label
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setTextColor(colors.text)
                // A fixed 30dp label width keeps the bars aligned across rows whatever the label
                // length.
                layoutParams = LinearLayout.LayoutParams(
                    (30 * d).toInt(),
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            })

            // Progress bar
            val barColor = weakNoteColor(wn.accuracy, colors)

            // Width 0 with weight 1 gives the bar all space left between the 30dp label and the
            // 36dp percentage.
            val barContainer = FrameLayout(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0, (6 * d).toInt(), 1f
                ).apply { marginStart = (10 * d).toInt() }
            }

            // Background bar
            val barBg = View(requireContext()).apply {
                background = GradientDrawable().apply {
                    cornerRadius = 3 * d
                    setColor(adjustAlpha(colors.muted, 0.12f))
                }
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }
            // The grey background goes in first so the coloured fill, added later, draws on top of
            // it.
            barContainer.addView(barBg)

            // Foreground bar
            barContainer.post {
                // Posted so the container has been laid out; its width reads 0 before layout.
                // Example: a 240px container with accuracy 0.4 gives a 96px fill.
                val maxWidth = barContainer.width
                val barWidth = (maxWidth * wn.accuracy).toInt()
                val fillBar = View(requireContext()).apply {
                    background = GradientDrawable().apply {
                        cornerRadius = 3 * d
                        setColor(barColor)
                    }
                    layoutParams = FrameLayout.LayoutParams(
                        barWidth,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                }
                // A later child in a FrameLayout draws above earlier ones, so the fill covers the
                // left part of the grey track.
                barContainer.addView(fillBar)
            }
            row.addView(barContainer)

            // Percentage
            row.addView(TextView(requireContext()).apply {
                text = "${pct}%"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                // The percentage text uses the same colour as its bar, chosen by weakNoteColor.
                setTextColor(barColor)
                layoutParams = LinearLayout.LayoutParams(
                    (36 * d).toInt(),
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = (8 * d).toInt() }
                gravity = android.view.Gravity.END
            })

            layoutNeedsImprovement.addView(row)
        }
    }

    /**
     * Below 0.5 uses the error colour, 0.5 up to but not including 0.75 the accent colour, and
     * 0.75 or more the correct colour; 0.74 is accent while 0.75 is correct.
     */
    private fun weakNoteColor(accuracy: Double, colors: ThemeColors): Int = when {
        accuracy < 0.5 -> colors.error
        accuracy < 0.75 -> colors.accent
        else -> colors.correct
    }

    /**
     * True only within 24 hours after the stored unlock time; a missing key reads as 0 and returns
     * false.
     */
    private fun isDetailedUnlocked(): Boolean {
        val prefs = requireContext().getSharedPreferences("ims_stats", Context.MODE_PRIVATE)
        val unlockAt = prefs.getLong("stats_unlock_timestamp", 0L)
        if (unlockAt == 0L) return false
        val elapsed = System.currentTimeMillis() - unlockAt
        // 24 * 60 * 60 * 1000L is 86,400,000 ms, and the L keeps the product a Long; a stored time
        // later than now gives a negative elapsed value and returns true.
        return elapsed < 24 * 60 * 60 * 1000L
    }

    // -- Achievement gallery --

    private fun loadAchievementGallery() {
        // Rebuilds each achievement with unlockedAt from preferences: a stored value of 0 or more
        // becomes the unlock time, while the -1 default for a missing key maps to null.
        val achievements = AchievementService.ALL_ACHIEVEMENTS.map { a ->
            val key = AchievementService.keyFor(a.type)
            val ts = achievementService.prefs.getLong(key, -1L)
            a.copy(unlockedAt = if (ts >= 0) ts else null)
        }

        // isUnlocked is read from these copies, which carry the stored unlock times rather than
        // those in ALL_ACHIEVEMENTS.
        val unlockedCount = achievements.count { it.isUnlocked }
        val totalCount = achievements.size
        // Counts cover every achievement, not just those displayed in the collapsed grid.
        tvAchievementCount.text = "$unlockedCount/$totalCount"

        // The collapsed view shows the first four in ALL_ACHIEVEMENTS order, two rows of two.
        val displayList = if (showAllAchievements) achievements
            else achievements.take(4)

        // Cleared before the theme check, so with no theme value the grid stays empty while the
        // count text is still updated.
        gridAchievements.removeAllViews()

        // Returns here if no theme has been published; the theme observer calls this method again
        // once a value arrives.
        val colors = ThemeManager.currentTheme.value ?: return
        val d = resources.displayMetrics.density

        for ((index, ach) in displayList.withIndex()) {
            val unlocked = ach.isUnlocked
            // Icon names missing from the mapping fall back to the star drawable.
            val iconResId = sfSymbolToDrawable(ach.iconRes)
            // Ids missing from the mapping fall back to the app name string.
            val name = getString(achievementNameRes(ach))

            // Progress toward unlocking; 1.0 once an unlock time is stored
            val type = ach.type
            val key = AchievementService.keyFor(type)
            val prefs = achievementService.prefs
            // A stored unlock time fills the bar completely; otherwise progress is estimated per
            // type. Example: total_notes_count of 250 gives NOTES_100 1.0 after clamping,
            // NOTES_500 0.5 and NOTES_1000 0.25.
            val progress: Double = if (prefs.getLong(key, -1L) >= 0) {
                1.0
            } else {
                // A negative stored count is treated as 0.
                val totalNotes = prefs.getInt("total_notes_count", 0).coerceAtLeast(0)
                val streak = 0
                val level = 0
                // The when is used as a value and has no else branch, so it must list every
                // AchievementType; adding a type requires a branch here.
                when (type) {
                    AchievementType.FIRST_CORRECT -> if (totalNotes >= 1) 1.0 else 0.0
                    AchievementType.PERFECT_10 -> 0.0
                    AchievementType.PERFECT_25 -> 0.0
                    AchievementType.STREAK_3 -> (streak / 3.0).coerceAtMost(1.0)
                    AchievementType.STREAK_7 -> (streak / 7.0).coerceAtMost(1.0)
                    AchievementType.STREAK_30 -> (streak / 30.0).coerceAtMost(1.0)
                    AchievementType.NOTES_100 -> (totalNotes / 100.0).coerceAtMost(1.0)
                    AchievementType.NOTES_500 -> (totalNotes / 500.0).coerceAtMost(1.0)
                    AchievementType.NOTES_1000 -> (totalNotes / 1000.0).coerceAtMost(1.0)
                    AchievementType.SPEED_30 -> 0.0
                    AchievementType.SPEED_60 -> 0.0
                    AchievementType.LEVEL_5 -> (level / 5.0).coerceAtMost(1.0)
                    AchievementType.LEVEL_10 -> (level / 10.0).coerceAtMost(1.0)
                    AchievementType.LEVEL_MASTER -> (level / 10.0).coerceAtMost(1.0)
                    AchievementType.ALL_CLEFS -> 0.0
                    // Exam types take their fraction from AchievementService, and it is used as
                    // returned without clamping.
                    AchievementType.EXAM_GRADE_1,
                    AchievementType.EXAM_GRADE_5,
                    AchievementType.EXAM_GRADE_10,
                    AchievementType.EXAM_ALL_GRADES -> achievementService.getExamProgress(type)
                }
            }

            // Build cell
            val cell = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER
                val pad = (8 * d).toInt()
                val padTop = (12 * d).toInt()
                // 8dp padding at the sides and 12dp at top and bottom.
                setPadding(pad, padTop, pad, padTop)
                background = GradientDrawable().apply {
                    cornerRadius = 12 * d
                    setColor(adjustAlpha(colors.background, 0.5f))
                }
            }

            // Glyph circle
            val glyphFrame = FrameLayout(requireContext()).apply {
                // Locked achievements dim the whole glyph circle to 30% opacity on top of their
                // muted colours.
                alpha = if (unlocked) 1f else 0.3f
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(
                        if (unlocked) adjustAlpha(colors.accent, 0.12f)
                        else adjustAlpha(colors.muted, 0.06f)
                    )
                }
                // A 72dp square with an OVAL shape, so the background draws as a circle.
                layoutParams = LinearLayout.LayoutParams(
                    (72 * d).toInt(), (72 * d).toInt()
                )
            }

            val iconView = ImageView(requireContext()).apply {
                setImageResource(iconResId)
                setColorFilter(if (unlocked) colors.accent else colors.muted)
                // 18dp padding on every side leaves a 36dp icon in the centre of the 72dp circle.
                val iconPad = (18 * d).toInt()
                setPadding(iconPad, iconPad, iconPad, iconPad)
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }
            glyphFrame.addView(iconView)
            cell.addView(glyphFrame)

            // Label
            val nameLabel = TextView(requireContext()).apply {
                text = name
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                gravity = android.view.Gravity.CENTER
                // Long names wrap to two lines at most.
                maxLines = 2
                setTextColor(if (unlocked) colors.text else adjustAlpha(colors.muted, 0.5f))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (8 * d).toInt() }
            }
            cell.addView(nameLabel)

            // Progress-to-go bar (if not unlocked)
            if (!unlocked) {
                val progressLabel = View(requireContext()).apply {
                    background = GradientDrawable().apply {
                        cornerRadius = 2 * d
                        setColor(adjustAlpha(colors.muted, 0.12f))
                    }
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (4 * d).toInt()
                    ).apply { topMargin = (6 * d).toInt(); marginStart = (8 * d).toInt(); marginEnd = (8 * d).toInt() }
                }
                cell.addView(progressLabel)

                // Accent track; built but never attached to the cell
                val progressTrack = View(requireContext()).apply {
                    background = GradientDrawable().apply {
                        cornerRadius = 2 * d
                        setColor(colors.accent)
                    }
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (4 * d).toInt()
                    ).apply { topMargin = (-4 * d).toInt(); marginStart = (8 * d).toInt(); marginEnd = (8 * d).toInt() }
                }

                // Holder that takes the progress label's place
                val barHolder = FrameLayout(requireContext()).apply {
                    // Same height and margins as the grey view it replaces, so swapping one for
                    // the other does not shift the cell layout.
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (4 * d).toInt()
                    ).apply { topMargin = (6 * d).toInt(); marginStart = (8 * d).toInt(); marginEnd = (8 * d).toInt() }
                }

                // Track background
                val bgTrack = View(requireContext()).apply {
                    background = GradientDrawable().apply {
                        cornerRadius = 2 * d
                        setColor(adjustAlpha(colors.muted, 0.12f))
                    }
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                }
                // The track goes in first so the posted fill draws above it.
                barHolder.addView(bgTrack)

                // Progress fill
                barHolder.post {
                    // Posted so the holder has been measured. Example: a 120px holder with
                    // progress 0.25 gives a 30px fill, and progress 0 adds a zero-width view.
                    val maxW = barHolder.width
                    val fillW = (maxW * progress).toInt()
                    val fillBar = View(requireContext()).apply {
                        background = GradientDrawable().apply {
                            cornerRadius = 2 * d
                            setColor(colors.accent)
                        }
                        layoutParams = FrameLayout.LayoutParams(
                            fillW,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                    }
                    barHolder.addView(fillBar)
                }

                // Replace the progress label instead of adding both
                cell.removeView(progressLabel)
                // Only locked cells get a progress bar; unlocked cells end at the name label.
                cell.addView(barHolder)
            }

            // Two-column grid placement
            val colIndex = index % 2
            // Example: index 5 goes to column 1 (5 % 2) of row 2 (5 / 2).
            val rowIndex = index / 2
            val params = GridLayout.LayoutParams().apply {
                // Weight 1f on both columns together with width 0 splits the grid width equally
                // between the two columns.
                columnSpec = GridLayout.spec(colIndex, 1f)
                rowSpec = GridLayout.spec(rowIndex)
                width = 0
                height = GridLayout.LayoutParams.WRAP_CONTENT
                val margin = (4 * d).toInt()
                setMargins(margin, margin, margin, margin)
            }
            gridAchievements.addView(cell, params)
        }

        // The button shows only while collapsed and when there are more than four achievements;
        // its text fills the total count into the achievement_view_all format string.
        if (!showAllAchievements && achievements.size > 4) {
            btnViewAll.text = String.format(getString(R.string.achievement_view_all), achievements.size)
            btnViewAll.visibility = View.VISIBLE
        } else {
            btnViewAll.visibility = View.GONE
        }
    }

    // -- Helpers --

    private fun buildWeeklyData(records: List<PracticeRecord>): List<WeeklyBarChartView.DayData> {
        val today = Calendar.getInstance()
        // Today's local midnight; every day window is derived from it so the bars line up with
        // calendar days.
        val start = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // The pattern E gives the abbreviated weekday name in the device locale, used as the bar
        // label.
        val dateFormat = SimpleDateFormat("E", Locale.getDefault())

        // 6 downTo 0 orders the list oldest first, so index 6 is today.
        return (6 downTo 0).map { daysAgo ->
            val cal = Calendar.getInstance().apply {
                timeInMillis = start.timeInMillis
                // Adding days rolls across month and year boundaries; three days before the 2nd of
                // a month lands in the previous month.
                add(Calendar.DAY_OF_YEAR, -daysAgo)
            }
            val dayStart = cal.timeInMillis
            // Each day window runs to the next midnight, 23 or 25 hours on a daylight-saving change.
            val dayEnd = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis

            // The window is half-open: a record dated exactly at the next midnight counts for the
            // following day, and records outside the seven days are ignored. Each bar sums
            // totalCount rather than counting records.
            val count = records
                    .filter { it.date >= dayStart && it.date < dayEnd }
                    .sumOf { it.totalCount }

            val label = dateFormat.format(cal.time)
            WeeklyBarChartView.DayData(label, count)
        }
    }

    /**
     * Scales only the alpha channel and truncates: alpha 255 with factor 0.12 gives 30; red, green
     * and blue are unchanged.
     */
    private fun adjustAlpha(color: Int, factor: Float): Int =
            Color.argb(
                    (Color.alpha(color) * factor).toInt(),
                    Color.red(color),
                    Color.green(color),
                    Color.blue(color)
            )

    /**
     * Truncates toward zero instead of rounding, so 0.999 shows as 99%.
     */
    private fun formatPercent(p: Double): String {
        val pct = (p * 100).toInt()
        return "$pct%"
    }

    /**
     * Maps achievement ids to name strings; any id not listed shows the app name.
     */
    private fun achievementNameRes(a: Achievement): Int = when (a.id) {
        "firstCorrect" -> R.string.achievement_first_correct
        "examGrade1" -> R.string.achievement_exam_grade1
        "examGrade5" -> R.string.achievement_exam_grade5
        "examGrade10" -> R.string.achievement_exam_grade10
        "notes100" -> R.string.achievement_notes_100
        "notes500" -> R.string.achievement_notes_500
        "notes1000" -> R.string.achievement_notes_1000
        "streak3" -> R.string.achievement_streak3
        "streak7" -> R.string.achievement_streak7
        "streak30" -> R.string.achievement_streak30
        "level5" -> R.string.achievement_level5
        "level10" -> R.string.achievement_level10
        "levelMaster" -> R.string.achievement_level_master
        "perfect10" -> R.string.achievement_perfect10
        "perfect25" -> R.string.achievement_perfect25
        "speed30" -> R.string.achievement_speed30
        "speed60" -> R.string.achievement_speed60
        "examAllGrades" -> R.string.achievement_exam_all_grades
        "allClefs" -> R.string.achievement_all_clefs
        else -> R.string.app_name
    }

    /**
     * Maps the icon names stored on achievements to local drawables; several names share one
     * drawable, and any name not listed gets the star.
     */
    private fun sfSymbolToDrawable(sf: String): Int {
        return when (sf) {
            "music.quarternote.3" -> R.drawable.ic_music_note_list
            "music.note" -> R.drawable.ic_music_note
            "music.note.list" -> R.drawable.ic_music_note_list
            "checkmark.circle.fill" -> R.drawable.ic_check_circle
            "flame.fill", "flame.circle.fill" -> R.drawable.ic_flame
            "crown.fill" -> R.drawable.ic_crown
            "target" -> R.drawable.ic_target
            "trophy.fill" -> R.drawable.ic_trophy
            "bolt.fill", "arrow.up.circle.fill", "arrow.up.forward.circle.fill" -> R.drawable.ic_bolt
            "hare.fill" -> R.drawable.ic_target
            "graduationcap.fill" -> R.drawable.ic_graduation
            "star.fill", "star.circle.fill" -> R.drawable.ic_star
            else -> R.drawable.ic_star
        }
    }
}
