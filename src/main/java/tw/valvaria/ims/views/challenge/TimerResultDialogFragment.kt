/*
 * Shows the result of a timed note-reading round in a dialog and lets the player retry, return to
 * the menu, share a rendered score card or open a leaderboard. The factory packs the round's
 * numbers into the arguments Bundle, and onCreate copies them into private fields. onViewCreated
 * styles the inflated layout from the current theme and inserts the hint, share and leaderboard
 * views above the retry button in code. Retry and back-to-menu dismiss the dialog and report the
 * choice to the parent fragment manager under one request key. shareScoreCard redraws the same
 * fields onto a fixed-size bitmap, caches it as a PNG and hands it to a system share chooser.
 */
package tw.valvaria.ims.views.challenge

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextPaint
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.android.gms.games.PlayGames
import tw.valvaria.ims.R
import ui.BaseDialogFragment
import theme.ThemeColors
import services.Analytics
import theme.ThemeManager
import util.SignInState
import util.StatRow
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Round results are kept in plain fields so that onViewCreated, openLeaderboard and shareScoreCard
 * all read the values onCreate restored from the arguments.
 */
class TimerResultDialogFragment : BaseDialogFragment() {

    /**
     * In milliseconds. The dialog shows it as whole seconds, and the leaderboard lookup compares
     * it against exact millisecond values.
     */
    private var timeLimit: Long = 0
    private var correctCount: Int = 0
    private var errorCount: Int = 0
    private var totalCount: Int = 0
    /**
     * Treated as a percentage from 0 to 100: 90.0 is the cut-off for the excellent layout, and the
     * value is printed with a percent sign.
     */
    private var accuracy: Double = 0.0
    private var averageTimeMs: Double = 0.0
    /**
     * May hold the same name more than once. The on-screen hint removes duplicates, but the
     * analytics count does not.
     */
    private var incorrectNoteNames: List<String> = emptyList()

    companion object {
        // A parent that reacts to retry or back-to-menu listens on its fragment manager for this
        // key and reads RESULT_ACTION, whose value is one of the two ACTION constants below.
        const val REQUEST_KEY = "timer_result_request"
        const val RESULT_ACTION = "action"
        const val ACTION_RETRY = "retry"
        const val ACTION_BACK_TO_MENU = "back_to_menu"

        private const val ARG_TIME_LIMIT = "timeLimit"
        private const val ARG_CORRECT = "correct"
        private const val ARG_ERROR = "error"
        private const val ARG_TOTAL = "total"
        private const val ARG_ACCURACY = "accuracy"
        private const val ARG_AVG_TIME = "avgTime"
        private const val ARG_INCORRECT_NOTES = "incorrectNotes"

        // Passes values through the arguments Bundle rather than a constructor, so they survive
        // when the system recreates the fragment through its no-argument constructor and restores
        // the arguments.
        fun newInstance(
            timeLimitMs: Long,
            correctCount: Int,
            errorCount: Int,
            totalAttempts: Int,
            accuracy: Double,
            averageTimeMs: Double,
            incorrectNoteNames: List<String> = emptyList()
        ): TimerResultDialogFragment {
            return TimerResultDialogFragment().apply {
                arguments = Bundle().apply {
                    putLong(ARG_TIME_LIMIT, timeLimitMs)
                    putInt(ARG_CORRECT, correctCount)
                    putInt(ARG_ERROR, errorCount)
                    putInt(ARG_TOTAL, totalAttempts)
                    putDouble(ARG_ACCURACY, accuracy)
                    putDouble(ARG_AVG_TIME, averageTimeMs)
                    // Copied into an ArrayList because the Bundle stores string lists only as that
                    // type. An empty list is stored as an empty ArrayList, not left out.
                    putStringArrayList(ARG_INCORRECT_NOTES, ArrayList(incorrectNoteNames))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, every field keeps its zero or empty default, which renders as a
        // 0-second, 0% result with no weak-notes hint.
        arguments?.let { args ->
            timeLimit = args.getLong(ARG_TIME_LIMIT)
            correctCount = args.getInt(ARG_CORRECT)
            errorCount = args.getInt(ARG_ERROR)
            totalCount = args.getInt(ARG_TOTAL)
            accuracy = args.getDouble(ARG_ACCURACY)
            averageTimeMs = args.getDouble(ARG_AVG_TIME)
            // A missing key gives null here, so the field falls back to an empty list and the hint
            // is skipped.
            incorrectNoteNames = args.getStringArrayList(ARG_INCORRECT_NOTES) ?: emptyList()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_timer_result_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Falls back to the default palette when no theme has been published yet, so every color
        // read below has a value.
        val colors = ThemeManager.currentTheme.value ?: ThemeColors.DEFAULT
        // Decides the title text and color, and whether the star row is shown. For example, 89.9
        // gets the good-job title even though it prints as 90%.
        val isExcellent = accuracy >= 90.0

        val root = view.findViewById<LinearLayout>(R.id.rootLayout)
        val titleTv = view.findViewById<TextView>(R.id.tvTitle)
        val starsLayout = view.findViewById<LinearLayout>(R.id.starsLayout)
        val timeLimitTv = view.findViewById<TextView>(R.id.tvTimeLimit)
        val totalCountTv = view.findViewById<TextView>(R.id.tvTotalCount)
        val correctCountTv = view.findViewById<TextView>(R.id.tvCorrectCount)
        val accuracyTv = view.findViewById<TextView>(R.id.tvAccuracy)
        val avgTimeTv = view.findViewById<TextView>(R.id.tvAvgTime)
        val totalLabelTv = view.findViewById<TextView>(R.id.tvTotalLabel)
        val correctLabelTv = view.findViewById<TextView>(R.id.tvCorrectLabel)
        val accuracyLabelTv = view.findViewById<TextView>(R.id.tvAccuracyLabel)
        val avgTimeLabelTv = view.findViewById<TextView>(R.id.tvAvgTimeLabel)
        val retryBtn = view.findViewById<Button>(R.id.btnRetry)
        val backToMenuBtn = view.findViewById<Button>(R.id.btnBackToMenu)

        // Themed background
        root.setBackgroundColor(colors.background)

        // Title
        if (isExcellent) {
            titleTv.text = getString(R.string.result_excellent)
            titleTv.setTextColor(colors.success)
            // Show stars for excellent results
            starsLayout.visibility = View.VISIBLE
            // Tint all star icons with theme accent color
            for (i in 0 until starsLayout.childCount) {
                // The safe cast skips any child of the star row that is not an image, instead of
                // throwing.
                val star = starsLayout.getChildAt(i) as? ImageView
                star?.setColorFilter(colors.accent)
            }
        } else {
            titleTv.text = getString(R.string.result_good_job)
            titleTv.setTextColor(colors.muted)
            starsLayout.visibility = View.GONE
        }

        // Time limit
        val seconds = (timeLimit / 1000).toInt()
        // Whole seconds come from integer division, so 45500 ms is shown as 45.
        timeLimitTv.text = getString(R.string.time_limit_format_inline, seconds)
        timeLimitTv.setTextColor(colors.text)
        val bgDrawable = GradientDrawable().apply {
            cornerRadius = 8f * resources.displayMetrics.density
            setColor(colors.card)
        }
        timeLimitTv.background = bgDrawable

        // Stats
        totalCountTv.text = "$totalCount"
        totalCountTv.setTextColor(colors.muted)
        correctCountTv.text = "$correctCount"
        correctCountTv.setTextColor(colors.success)
        // Rounds half-up to a whole percent, so 87.5 shows as 88%.
        accuracyTv.text = String.format("%.0f%%", accuracy)
        accuracyTv.setTextColor(colors.accent)
        // Converts to seconds with one decimal place, so 2345 ms becomes 2.3s.
        avgTimeTv.text = String.format("%.1fs", averageTimeMs / 1000.0)
        avgTimeTv.setTextColor(colors.text)

        totalLabelTv.setTextColor(colors.text)
        correctLabelTv.setTextColor(colors.text)
        accuracyLabelTv.setTextColor(colors.text)
        avgTimeLabelTv.setTextColor(colors.text)

        // Weak notes hint
        val weakNotes = incorrectNoteNames.distinct()
        // The hint lists each missed note once: A, A, B becomes "A, B", while note_count in the
        // analytics event is 3.
        if (weakNotes.isNotEmpty()) {
            val hintText = getString(R.string.result_weak_notes, weakNotes.joinToString(", "))
            val hintTv = TextView(requireContext()).apply {
                text = hintText
                setTextColor(colors.error)
                textSize = 13f
                gravity = Gravity.CENTER
                val dp = resources.displayMetrics.density
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = (12 * dp).toInt()
                    marginStart = (16 * dp).toInt()
                    marginEnd = (16 * dp).toInt()
                }
            }
            // Places the hint one slot before the retry button's index in root. An index of 0
            // gives -1, which addView treats as append, and a retry button that is not a direct
            // child of root also leads to appending.
            val buttonIndex = root.indexOfChild(retryBtn)
            if (buttonIndex >= 0) {
                root.addView(hintTv, buttonIndex - 1)
            } else {
                root.addView(hintTv)
            }

            Analytics.firebase().logEvent(
                "weak_note_shown",
                Bundle().apply { putInt("note_count", incorrectNoteNames.size) }
            )
        }

        // Share button
        val shareBtn = Button(requireContext()).apply {
            // Programmatic sizes are in dp multiplied by screen density, so a 24 dp side margin is
            // 72 px at density 3.0.
            val dp = resources.displayMetrics.density
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = (8 * dp).toInt()
                marginStart = (24 * dp).toInt()
                marginEnd = (24 * dp).toInt()
            }
            isAllCaps = false
            textSize = 16f
            text = getString(R.string.share_score_card)
            setTextColor(colors.accent)
            background = GradientDrawable().apply {
                cornerRadius = 12f * dp
                // Keeps the accent's color but takes 15% of its alpha, so an opaque accent (alpha
                // 255) becomes alpha 38.
                setColor(adjustAlpha(colors.accent, 0.15f))
            }
        }
        shareBtn.setOnClickListener {
            shareScoreCard()
        }
        // Read after the hint may have been inserted, so it reflects retry's current position. One
        // less than that index puts the share button ahead of the view just above retry, and an
        // index below 0 appends it.
        val shareIndex = root.indexOfChild(retryBtn) - 1
        if (shareIndex >= 0) {
            root.addView(shareBtn, shareIndex)
        } else {
            root.addView(shareBtn)
        }

        // Leaderboard button (inserted between share and retry)
        val signInState = SignInState.stateFor(requireContext())
        // Built in both sign-in states, so the row is always added. Signed-out players see a
        // disabled grey prompt instead of a link.
        val leaderboardBtn = Button(requireContext()).apply {
            val dp = resources.displayMetrics.density
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = (8 * dp).toInt()
                marginStart = (24 * dp).toInt()
                marginEnd = (24 * dp).toInt()
            }
            isAllCaps = false
            textSize = 14f
            // Gold star icon on the left
            setCompoundDrawablesRelativeWithIntrinsicBounds(android.R.drawable.btn_star_big_on, 0, 0, 0)
            compoundDrawablePadding = (8 * dp).toInt()
            // The sign-in state is sampled once when the view is created, and the click listener
            // passes that same snapshot to openLeaderboard.
            if (signInState.signedIn) {
                text = getString(R.string.view_leaderboard)
                background = GradientDrawable().apply {
                    cornerRadius = 12f * dp
                    setColor(adjustAlpha(colors.accent, 0.12f))
                }
                setTextColor(colors.accent)
                setOnClickListener {
                    openLeaderboard(signInState)
                }
            } else {
                text = getString(R.string.leaderboard_sign_in_to_view)
                setTextColor(0xFF888888.toInt())
                isEnabled = false
            }
        }
        // Insert leaderboard button between share and retry
        val retryIndex = root.indexOfChild(retryBtn)
        if (retryIndex >= 0) {
            // Inserting at retry's current index pushes retry down one slot, so the leaderboard
            // button sits directly above it.
            root.addView(leaderboardBtn, retryIndex)
        } else {
            root.addView(leaderboardBtn)
        }

        // Retry button
        retryBtn.background = GradientDrawable().apply {
            cornerRadius = 12f * resources.displayMetrics.density
            setColor(colors.accent)
        }
        retryBtn.setTextColor(Color.WHITE)
        // Dismisses first, then posts the result to the parent fragment manager, so the listener
        // registered for REQUEST_KEY receives ACTION_RETRY. The dialog itself does not restart the
        // round.
        retryBtn.setOnClickListener {
            dismiss()
            parentFragmentManager.setFragmentResult(
                REQUEST_KEY,
                Bundle().apply { putString(RESULT_ACTION, ACTION_RETRY) }
            )
        }

        // Back to menu button
        backToMenuBtn.setTextColor(colors.text)
        // Same hand-off as retry but with ACTION_BACK_TO_MENU, which leaves navigation to the
        // listener.
        backToMenuBtn.setOnClickListener {
            dismiss()
            parentFragmentManager.setFragmentResult(
                REQUEST_KEY,
                Bundle().apply { putString(RESULT_ACTION, ACTION_BACK_TO_MENU) }
            )
        }
    }

    /**
     * Returns early when the fragment has no activity, and re-checks signedIn from the snapshot it
     * was given before calling Play Games.
     */
    private fun openLeaderboard(signInState: SignInState) {
        val act = activity ?: return

        if (signInState.signedIn) {
            // Leaderboard for this time limit, or all leaderboards for any other limit
            val leaderboardId = when (timeLimit) {
                30000L -> "ims.timed.30"
                60000L -> "ims.timed.60"
                120000L -> "ims.timed.120"
                else -> null
            }
            val intentTask =
                if (leaderboardId != null) {
                    PlayGames.getLeaderboardsClient(act).getLeaderboardIntent(leaderboardId)
                } else {
                    PlayGames.getLeaderboardsClient(act).allLeaderboardsIntent
                }
            // Both client calls return a Play services Task. The activity starts only on success,
            // and a failure leaves the dialog as it is with no message.
            intentTask.addOnSuccessListener { act.startActivity(it) }
                .addOnFailureListener { /* silent */ }
        }
        // If not signed in, button is disabled (non-clickable) — no action needed
    }

    /**
     * Runs entirely inside the click handler: the card is drawn, written to the cache and shared
     * in a single synchronous call.
     */
    private fun shareScoreCard() {
        val context = requireContext()
        val timeLimitStr = getString(R.string.share_detail_time, (timeLimit / 1000).toInt())
        val avgTimeSec = averageTimeMs / 1000.0
        val acc = accuracy
        val date = java.util.Date()
        // Recomputed from the same field, so the card's stars and headline match the dialog title.
        val isExcellent = accuracy >= 90.0
        val colors = ThemeManager.currentTheme.value ?: ThemeColors.DEFAULT

        // Create bitmap
        val width = 1080
        // The card is a fixed 1080 by 1920 pixel canvas, independent of screen size, so all
        // coordinates below are absolute pixels.
        val height = 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Background
        val bgPaint = Paint().apply {
            color = colors.background
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

        // Card area
        val cardMargin = 60f
        // The card panel spans x 60 to 1020 and y 300 to 1500. Content starts 80 px below its top,
        // at y 380.
        val cardRect = RectF(cardMargin, 300f, width - cardMargin, 1500f)
        val cardPaint = Paint().apply {
            color = colors.card
            isAntiAlias = true
        }
        canvas.drawRoundRect(cardRect, 40f, 40f, cardPaint)

        // drawY is the running top of the next element. Each block draws its baseline at drawY
        // plus about its text size and then advances drawY, so blocks stack without measuring font
        // metrics.
        var drawY = cardRect.top + 80f

        // Time limit badge
        val badgeText = timeLimitStr
        val badgePaint = TextPaint().apply {
            textSize = 36f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            isAntiAlias = true
            color = colors.text
        }
        val badgeWidth = badgePaint.measureText(badgeText)
        val badgeHeight = 56f
        val badgePadding = 40f
        // The badge is the text width plus 40 px, centred horizontally. A 200 px label gives a
        // rectangle from x 420 to 660, 56 px tall.
        val badgeRect = RectF(
            (width - badgeWidth - badgePadding) / 2f,
            drawY,
            (width + badgeWidth + badgePadding) / 2f,
            drawY + badgeHeight
        )
        val badgeBgPaint = Paint().apply {
            color = colors.background
            isAntiAlias = true
        }
        canvas.drawRoundRect(badgeRect, 12f, 12f, badgeBgPaint)
        // Places the baseline at the badge's vertical centre plus 12 px, which roughly centres the
        // 36 px text in the 56 px badge.
        canvas.drawText(badgeText, badgeRect.centerX() - badgeWidth / 2f, badgeRect.centerY() + 12f, badgePaint)
        // After the badge, drawY is 380 + 56 + 50 = 486.
        drawY += badgeHeight + 50f

        // Stars for excellent results
        if (isExcellent) {
            // Draw five star emoji
            val starPaint = TextPaint().apply {
                textSize = 48f
                isAntiAlias = true
            }
            val starText = "\u2B50\u2B50\u2B50\u2B50\u2B50" // ⭐⭐⭐⭐⭐
            val starWidth = starPaint.measureText(starText)
            canvas.drawText(starText, (width - starWidth) / 2f, drawY + 48f, starPaint)
            drawY += 68f

            // Headline
            val headlineText = getString(R.string.share_excellent_title)
            val headlinePaint = TextPaint().apply {
                color = colors.success
                textSize = 44f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                isAntiAlias = true
            }
            val headlineWidth = headlinePaint.measureText(headlineText)
            canvas.drawText(headlineText, (width - headlineWidth) / 2f, drawY + 44f, headlinePaint)
            // For an excellent result, the stars and headline add 68 + 84 px, so the percentage
            // block starts at 638 instead of 486.
            drawY += 84f
        }

        // Big percentage
        val accuracyText = String.format("%.0f%%", acc)
        val percentPaint = TextPaint().apply {
            color = colors.accent
            textSize = 120f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        val percentWidth = percentPaint.measureText(accuracyText)
        // The large percentage is centred by its measured width and uses the same "%.0f%%"
        // rounding as the dialog.
        canvas.drawText(accuracyText, (width - percentWidth) / 2f, drawY + 110f, percentPaint)
        drawY += 130f

        // Accuracy label
        val labelText = getString(R.string.share_accuracy_label)
        val labelPaint = TextPaint().apply {
            color = colors.text
            textSize = 32f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            isAntiAlias = true
        }
        val labelWidth = labelPaint.measureText(labelText)
        canvas.drawText(labelText, (width - labelWidth) / 2f, drawY + 32f, labelPaint)
        drawY += 92f

        // Stats row
        val statX = (width - 280f * 3f) / 2f
        // Three columns of 280 px each, centred: statX is (1080 − 840) / 2 = 120, so the columns
        // start at x 120, 400 and 680.
        val statsList = listOf(
            StatRow(colors.success, getString(R.string.correct_count_label), correctCount.toString()),
            StatRow(colors.error, getString(R.string.error_count_label), errorCount.toString()),
            StatRow(colors.text, getString(R.string.share_result_avg_time), String.format("%.1fs", avgTimeSec))
        )
        statsList.forEachIndexed { i, stat ->
            val x = statX + i * 280f
            val numPaint = TextPaint().apply {
                color = stat.color
                textSize = 56f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                isAntiAlias = true
            }
            val numWidth = numPaint.measureText(stat.value)
            // Each value is centred within its own 280 px column, with its title 36 px lower in
            // the same column.
            canvas.drawText(stat.value, x + (280f - numWidth) / 2f, drawY + 56f, numPaint)

            val statLabelPaint = TextPaint().apply {
                color = colors.text
                textSize = 28f
                isAntiAlias = true
            }
            val statLabelWidth = statLabelPaint.measureText(stat.title)
            canvas.drawText(stat.title, x + (280f - statLabelWidth) / 2f, drawY + 92f, statLabelPaint)
        }
        drawY += 120f

        // Date
        val dateFormat = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
        // The date is the moment of sharing, formatted with the device locale's month names.
        val dateText = dateFormat.format(date)
        val datePaint = TextPaint().apply {
            color = colors.text
            textSize = 30f
            isAntiAlias = true
        }
        val dateWidth = datePaint.measureText(dateText)
        canvas.drawText(dateText, (width - dateWidth) / 2f, drawY + 30f, datePaint)

        // App watermark
        val watermarkPaint = TextPaint().apply {
            color = colors.muted
            textSize = 48f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        val watermarkText = "SightReading"
        val watermarkWidth = watermarkPaint.measureText(watermarkText)
        // The watermark and the link below use fixed baselines at 1760 and 1810, outside the card,
        // however far drawY advanced.
        canvas.drawText(watermarkText, (width - watermarkWidth) / 2f, 1760f, watermarkPaint)

        // URL
        val urlPaint = TextPaint().apply {
            color = colors.text
            textSize = 30f
            isAntiAlias = true
        }
        val url = getString(R.string.share_app_url)
        val urlWidth = urlPaint.measureText(url)
        canvas.drawText(url, (width - urlWidth) / 2f, 1810f, urlPaint)

        // Save bitmap to file
        val wholeAccuracy = acc.toInt()

        // Written under the app cache directory. mkdirs simply returns false when the folder
        // already exists.
        val cacheDir = File(context.cacheDir, "share_cards")
        cacheDir.mkdirs()
        // The fixed file name means each share overwrites the previous card.
        val imageFile = File(cacheDir, "score_card.png")
        // use closes the stream even if compression throws. The quality value is ignored for PNG,
        // which is lossless.
        FileOutputStream(imageFile).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }

        // The authority must match a FileProvider declared for the app with a path covering this
        // cache folder; otherwise getUriForFile throws IllegalArgumentException.
        val imageUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            imageFile
        )

        val appUrl = "https://play.google.com/store/apps/details?id=tw.valvaria.ims"
        // Picks the message from the truncated accuracy, so 89.6 gives 89 and the good-job text,
        // while both texts embed the rounded percentage.
        val shareText = if (wholeAccuracy >= 90) {
            getString(
                R.string.share_excellent,
                String.format("%.0f%%", acc),
                appUrl
            )
        } else {
            getString(
                R.string.share_good_job,
                String.format("%.0f%%", acc),
                appUrl
            )
        }

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, imageUri)
            putExtra(Intent.EXTRA_TEXT, shareText)
            // Grants the receiving app read access to the content URI so it can open the image.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // NEW_TASK lets the chooser start even when the context is not an activity.
        val chooser = Intent.createChooser(intent, getString(R.string.share_score_card)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)

        // Logged right after the chooser opens, whether or not the user completes a share.
        // Accuracy is rounded to the nearest whole number, so 89.6 is sent as 90.
        Analytics.firebase().logEvent(
            "share_score_card",
            Bundle().apply { putInt("accuracy", Math.round(acc).toInt()) }
        )
    }

    /**
     * Scales only the alpha channel and keeps RGB as it is. The result is clamped to 0..255, so a
     * factor above 1 stops at fully opaque.
     */
    private fun adjustAlpha(color: Int, factor: Float): Int {
        val alpha = (Color.alpha(color) * factor).toInt().coerceIn(0, 255)
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
    }
}
