/*
 * Builds, entirely in code, a scrollable screen of three themed cards: a grid that colors each
 * note of the current clef by its recorded accuracy, a bar chart of correct answers over the last
 * seven days, and a list of the weakest notes. onCreateView first fills the three lateinit service
 * fields, and every card builder reads them, so no builder may run before it. Each builder asks
 * its service for fresh data and assembles views through the shared makeCard, makeCardContent,
 * makeTitle, accuracyColor and dp helpers. The theme is read once when the view is created, so a
 * later theme change does not restyle an existing view.
 */
package tw.valvaria.ims.views.statistics

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.card.MaterialCardView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import tw.valvaria.ims.R
import tw.valvaria.ims.models.NoteDatabase
import tw.valvaria.ims.models.PracticeSettings
import services.Analytics
import services.PracticeRecordRepository
import services.StorageHolder
import services.WeakNoteHolder
import theme.ThemeColors
import theme.ThemeManager

class DetailedAnalyticsFragment : Fragment() {

    /**
     * Assigned at the start of onCreateView. The card builders read these fields, so calling a
     * builder before that throws an uninitialized-property exception.
     */
    private lateinit var scoreService: PracticeRecordRepository
    private lateinit var weakNoteService: WeakNoteHolder
    private lateinit var practiceSettings: PracticeSettings

    /**
     * Returns a FrameLayout that fills the parent and wraps a ScrollView around one vertical
     * column. The cards appear in the order they are added, each separated by the top margin that
     * makeCard gives it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        scoreService = PracticeRecordRepository.getInstance(context)
        weakNoteService = WeakNoteHolder.getInstance(context)
        practiceSettings = PracticeSettings.getInstance(context)

        // Falls back to the default palette when no theme value has been published yet.
        val theme = ThemeManager.currentTheme.value ?: ThemeColors.DEFAULT
        // Physical pixels per dp. It is passed to every builder so that dp() can convert layout
        // sizes.
        val density = resources.displayMetrics.density
        StorageHolder.init(context)

        val root = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(theme.backgroundColor)
        }

        val scroll = ScrollView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            setPadding(dp(16, density), dp(16, density), dp(16, density), dp(16, density))
        }

        // Section 1: Note-by-note Accuracy
        content.addView(buildNoteAccuracyCard(theme, density))

        // Section 2: Practice Time Trend
        content.addView(buildPracticeTrendCard(theme, density))

        // Section 3: Weak Notes Practice
        content.addView(buildWeakNotesCard(theme, density))

        scroll.addView(content)
        root.addView(scroll)

        return root
    }

    /**
     * Places one cell per distinct answer key in a seven-column grid, filled row by row, so index
     * 9 lands in row 1, column 2. Each cell shows the note name above a 32dp rounded square
     * colored by accuracyColor. When the note has data, the whole-number percentage is overlaid on
     * the square.
     */
    private fun buildNoteAccuracyCard(theme: ThemeColors, density: Float): MaterialCardView {
        val card = makeCard(theme, density)
        val cardContent = makeCardContent(density)

        // Title
        cardContent.addView(makeTitle(getString(R.string.analytics_note_accuracy), theme))

        // Note grid (7 columns), one cell per distinct answer key
        val clef = practiceSettings.clefType
        val notes = NoteDatabase.notes(clef, includeAccidentals = true)
        // With accidentals included, several notes can share an answer key. distinctBy keeps only
        // the first note for each key, in the order NoteDatabase returns them, and that order
        // decides the grid position.
        val sharpNotes = notes.distinctBy { it.answerKey }

        val grid = GridLayout(requireContext()).apply {
            columnCount = 7
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            params.topMargin = dp(8, density)
            layoutParams = params
        }

        for ((index, note) in sharpNotes.withIndex()) {
            // The lookup key is built from both the note and the current clef, so the accuracy
            // shown depends on the clef chosen in settings.
            val key = WeakNoteHolder.noteKey(note, clef)
            val weakNote = weakNoteService.weakNotes[key]
            // A note with no record, or with zero attempts, gets null. accuracyColor paints null
            // grey, and null also suppresses the percentage label below.
            val accuracy: Double? = if (weakNote != null && weakNote.totalAttempts >= 1) {
                weakNote.accuracy
            } else null

            val cellLayout = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(4, density), dp(4, density), dp(4, density), dp(4, density))
            }

            // Note name
            val nameView = TextView(requireContext()).apply {
                text = note.displayNameForNaming(practiceSettings.noteNaming)
                textSize = 10f
                setTextColor(theme.textColor)
                gravity = Gravity.CENTER
            }
            cellLayout.addView(nameView)

            // Colored indicator
            val indicator = View(requireContext()).apply {
                val params = LinearLayout.LayoutParams(
                    dp(32, density),
                    dp(32, density),
                )
                params.topMargin = dp(2, density)
                layoutParams = params

                val drawable = GradientDrawable().apply {
                    // The radius is set in pixels, so it is multiplied by density to keep 6dp
                    // corners on every screen.
                    cornerRadius = 6f * density
                    setColor(accuracyColor(accuracy))
                }
                background = drawable
            }

            // Wrap indicator in a FrameLayout to overlay the percentage text on top
            val indicatorWrapper = FrameLayout(requireContext()).apply {
                val params = LinearLayout.LayoutParams(
                    dp(32, density),
                    dp(32, density),
                )
                params.topMargin = dp(2, density)
                layoutParams = params
                addView(indicator)
            }

            if (accuracy != null) {
                val rateView = TextView(requireContext()).apply {
                    // toInt truncates toward zero, so an accuracy of 0.999 shows 99% and 0.005
                    // shows 0%.
                    val rate = (accuracy * 100).toInt()
                    text = "$rate%"
                    textSize = 9f
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    )
                }
                indicatorWrapper.addView(rateView)
            }

            cellLayout.addView(indicatorWrapper)

            val cellParams = GridLayout.LayoutParams().apply {
                // A weight of 1 with a width of 0 splits each row's width equally among the seven
                // columns. Index 15 goes to row 2, column 1.
                columnSpec = GridLayout.spec(index % 7, 1f)
                rowSpec = GridLayout.spec(index / 7)
                width = 0
                height = GridLayout.LayoutParams.WRAP_CONTENT
            }
            grid.addView(cellLayout, cellParams)
        }

        cardContent.addView(grid)
        card.addView(cardContent)
        return card
    }

    /**
     * Adds up the correct and error counts of every record for each of the last seven local
     * calendar days, oldest first and ending today. It then draws one bar per day, with bar height
     * scaled against the busiest day's correct count.
     */
    private fun buildPracticeTrendCard(theme: ThemeColors, density: Float): MaterialCardView {
        val card = makeCard(theme, density)
        val cardContent = makeCardContent(density)

        // Title
        cardContent.addView(makeTitle(getString(R.string.analytics_practice_trend), theme))

        val records = scoreService.records()
        val calendar = Calendar.getInstance()
        // Local midnight today. Each of the seven day windows is stepped back from this anchor.
        val todayStart = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // Pattern "E" gives the abbreviated weekday name in the device locale, which labels each
        // bar.
        val dayFormat = SimpleDateFormat("E", Locale.getDefault())
        val dayData = mutableListOf<Triple<String, Int, Int>>()
        // Starts at 1 so the bar-height division never divides by zero when every day has zero
        // correct answers.
        var globalMax = 1

        // Counting down from 6 fills dayData from oldest to newest, so today's bar is drawn
        // rightmost.
        for (i in 6 downTo 0) {
            val dayCal = Calendar.getInstance().apply {
                timeInMillis = todayStart.timeInMillis
                // Calendar.add carries into the month and year, so stepping back from January 3
                // reaches December 28 of the previous year, still at local midnight.
                add(Calendar.DAY_OF_YEAR, -i)
            }
            val dayStart = dayCal.timeInMillis
            // From that day's midnight to the next, which is 23 or 25 hours on a daylight-saving
            // change. The range is half-open, so a record stamped exactly at the next midnight
            // counts toward the next day.
            val dayEnd = (dayCal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis

            // record.date is compared against these epoch-millisecond bounds.
            val dayRecords = records.filter { record ->
                record.date in dayStart until dayEnd
            }

            val correct = dayRecords.sumOf { it.correctCount }
            val wrong = dayRecords.sumOf { it.errorCount }
            // Only correct counts decide the scale, because only correct counts are drawn as bars.
            globalMax = maxOf(globalMax, correct)

            val dayLabel = dayFormat.format(dayCal.time)
            dayData.add(Triple(dayLabel, correct, wrong))
        }

        // Simple bar chart
        val chartLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(120, density),
            )
            params.topMargin = dp(8, density)
            layoutParams = params
            gravity = Gravity.BOTTOM
        }

        // The third value of each triple, the error count, is skipped by the underscore.
        for ((dayLabel, correct, _) in dayData) {
            val barLayout = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.BOTTOM or Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1f,
                )
            }

            // Count label above bar
            val countLabel = TextView(requireContext()).apply {
                text = "$correct"
                textSize = 10f
                setTextColor(theme.textColor)
                gravity = Gravity.CENTER
            }
            barLayout.addView(countLabel)

            // Bar
            val barHeight = ((correct.toFloat() / globalMax) * 80).coerceAtLeast(4f)
            val bar = View(requireContext()).apply {
                val params = LinearLayout.LayoutParams(
                    dp(16, density),
                    dp(barHeight.toInt(), density),
                )
                params.topMargin = dp(2, density)
                layoutParams = params

                val drawable = GradientDrawable().apply {
                    cornerRadius = 4f * density
                    setColor(theme.barColor)
                }
                background = drawable
            }
            barLayout.addView(bar)

            // Day label
            val dayLabelView = TextView(requireContext()).apply {
                text = dayLabel
                textSize = 10f
                setTextColor(theme.secondaryTextColor)
                gravity = Gravity.CENTER
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
                params.topMargin = dp(2, density)
                layoutParams = params
            }
            barLayout.addView(dayLabelView)

            chartLayout.addView(barLayout)
        }

        cardContent.addView(chartLayout)
        card.addView(cardContent)
        return card
    }

    /**
     * Lists the notes that topWeakNotes returns for a limit of 10 under the current clef, in the
     * order they are returned. When that list is empty it shows a no-data message instead.
     */
    private fun buildWeakNotesCard(theme: ThemeColors, density: Float): MaterialCardView {
        val card = makeCard(theme, density)
        val cardContent = makeCardContent(density)

        // Title
        cardContent.addView(makeTitle(getString(R.string.analytics_weak_notes_title), theme))

        val clef = practiceSettings.clefType
        val weakNotes = weakNoteService.topWeakNotes(10, clef)

        if (weakNotes.isEmpty()) {
            val emptyView = TextView(requireContext()).apply {
                text = getString(R.string.empty_no_data)
                setTextColor(theme.secondaryTextColor)
                textSize = 14f
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
                params.topMargin = dp(8, density)
                layoutParams = params
            }
            cardContent.addView(emptyView)
        } else {
            for (note in weakNotes) {
                val acc = note.accidentalStr
                // Any accidental string other than the two matched values adds nothing, so
                // noteNameRaw C with SHARP becomes C# and C with anything else stays C.
                val accidental = when (acc) {
                    "SHARP" -> "#"
                    "FLAT" -> "b"
                    else -> ""
                }
                val noteName = "${note.noteNameRaw}${accidental}"
                // Truncated like the grid percentages, so 0.666 shows 66%.
                val accuracy = (note.accuracy * 100).toInt()

                val rowLayout = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    )
                    params.topMargin = dp(6, density)
                    layoutParams = params
                }

                // Note name
                val nameView = TextView(requireContext()).apply {
                    text = noteName
                    setTextColor(theme.textColor)
                    textSize = 14f
                    // Weight 1 with a width of 0 lets the name take all leftover width, which
                    // pushes the attempts and percentage to the right edge.
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f,
                    )
                }
                rowLayout.addView(nameView)

                // Attempts count
                val attemptsView = TextView(requireContext()).apply {
                    text = "${note.totalAttempts} attempts"
                    setTextColor(theme.secondaryTextColor)
                    textSize = 12f
                }
                rowLayout.addView(attemptsView)

                // Accuracy percentage (colored)
                val rateView = TextView(requireContext()).apply {
                    text = "$accuracy%"
                    setTextColor(accuracyColor(note.accuracy))
                    textSize = 14f
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    gravity = Gravity.END
                    // A fixed 50dp width with end gravity keeps the percentages right-aligned in
                    // one column across rows.
                    layoutParams = LinearLayout.LayoutParams(
                        dp(50, density),
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        marginStart = dp(8, density)
                    }
                }
                rowLayout.addView(rateView)

                cardContent.addView(rowLayout)
            }
        }

        card.addView(cardContent)
        return card
    }

    /**
     * Builds a full-size overlay with a centered, rounded, outlined panel that holds a lock icon,
     * a pro label and an upgrade button. The button's click listener only logs a paywall_shown
     * event whose trigger_reason is analytics.
     */
    private fun buildProOverlay(theme: ThemeColors, density: Float): FrameLayout {
        val overlay = FrameLayout(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }

        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(32, density), dp(32, density), dp(32, density), dp(32, density))
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            )
            val drawable = GradientDrawable().apply {
                cornerRadius = 16f * density
                setColor(theme.cardColor)
                // The stroke width here is 1 raw pixel, not scaled by density.
                setStroke(1, theme.accentColor)
            }
            background = drawable
        }

        // Lock icon
        val lockIcon = ImageView(requireContext()).apply {
            setImageResource(R.drawable.ic_lock)
            setColorFilter(theme.accentColor)
            layoutParams = LinearLayout.LayoutParams(
                dp(48, density),
                dp(48, density),
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }
        content.addView(lockIcon)

        // Pro badge
        val proBadge = TextView(requireContext()).apply {
            text = getString(R.string.analytics_pro_feature)
            setTextColor(theme.textColor)
            textSize = 16f
            gravity = Gravity.CENTER
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dp(12, density)
            }
        }
        content.addView(proBadge)

        // Upgrade button; a tap logs the paywall event
        val upgradeButton = android.widget.Button(requireContext()).apply {
            text = getString(R.string.upgrade_to_pro)
            isAllCaps = false
            setTextColor(Color.WHITE)
            val drawable = GradientDrawable().apply {
                cornerRadius = 12f * density
                setColor(theme.accentColor)
            }
            background = drawable
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dp(44, density),
            ).apply {
                topMargin = dp(16, density)
            }
            setPadding(dp(32, density), 0, dp(32, density), 0)
            setOnClickListener {
                Analytics.firebase().logEvent("paywall_shown", Bundle().apply {
                    putString("trigger_reason", "analytics")
                })
            }
        }
        content.addView(upgradeButton)

        overlay.addView(content)
        return overlay
    }

    // ---------------------------------------------------------------
    // Helper methods
    // ---------------------------------------------------------------

    private fun makeCard(theme: ThemeColors, density: Float): MaterialCardView {
        // Cards are drawn flat, with no elevation and no stroke, and are told apart from the page
        // only by cardColor. The 12dp top margin spaces consecutive cards in the parent column.
        return MaterialCardView(requireContext()).apply {
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            params.topMargin = dp(12, density)
            layoutParams = params

            radius = 12f * density
            cardElevation = 0f
            strokeWidth = 0
            setCardBackgroundColor(theme.cardColor)
        }
    }

    /**
     * An inner column with 16dp padding on every side. It holds a card's title followed by that
     * card's body.
     */
    private fun makeCardContent(density: Float): LinearLayout {
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            setPadding(dp(16, density), dp(16, density), dp(16, density), dp(16, density))
        }
    }

    /**
     * textSize is in sp, so the 18 scales with the user's font size. Bold is applied on top of the
     * view's current typeface.
     */
    private fun makeTitle(text: String, theme: ThemeColors): TextView {
        return TextView(requireContext()).apply {
            this.text = text
            textSize = 18f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(theme.textColor)
        }
    }

    /**
     * Each lower bound counts toward the better band: 0.8 is green and 0.79 yellow, while 0.5 is
     * yellow and 0.49 red.
     */
    private fun accuracyColor(accuracy: Double?): Int {
        if (accuracy == null) return Color.parseColor("#4D808080") // not practiced - grey
        return when {
            accuracy >= 0.8 -> Color.parseColor("#34C759")  // mastered - green
            accuracy >= 0.5 -> Color.parseColor("#FFD60A") // learning - yellow
            else -> Color.parseColor("#FF3B30")            // weak - red
        }
    }

    /**
     * Truncates instead of rounding: 16dp at density 2.625 gives 42px, and 1dp at density 0.75
     * gives 0px.
     */
    private fun dp(value: Int, density: Float): Int {
        return (value * density).toInt()
    }
}
