/*
 * Runs a timed note-reading round: a note appears on the staff, piano key presses are scored
 * against it, and when time runs out the result is saved, reported and shown in a dialog. The
 * fragment copies its arguments into TimerChallengeViewModel, which holds the timer, counts and
 * current note so they outlive the view, and redraws itself by observing that model's LiveData. A
 * key press goes from onKeyPressed to checkAnswer, which updates the counts and posts an answer
 * pair. The answer observer shows feedback and, after the staff animation for a correct answer,
 * calls advance for the next note. The finished observer saves, reports and shows the result, then
 * clears the value.
 */
package tw.valvaria.ims.views.challenge

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.google.android.gms.games.PlayGames
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import managers.CelebrationStore
import managers.CompletionRecord
import managers.GameServices
import org.json.JSONArray
import org.json.JSONObject
import services.Analytics
import services.FlameStreak
import services.PracticeRecordRepository
import services.ProgressStore
import services.WeakNoteHolder
import theme.ThemeColors
import theme.ThemeManager
import tw.valvaria.ims.R
import tw.valvaria.ims.models.ClefType
import tw.valvaria.ims.models.MusicNote
import tw.valvaria.ims.models.PracticeRecord
import tw.valvaria.ims.models.PracticeSettings
import tw.valvaria.ims.views.keyboard.PianoKey
import tw.valvaria.ims.views.keyboard.PianoKeyboardView
import tw.valvaria.ims.views.staff.StaffView
import viewmodels.ChallengeResult
import viewmodels.TimerChallengeViewModel

/**
 * The keyboard calls onKeyPressed directly because this fragment registers itself as its listener.
 * The lateinit views are assigned only in onViewCreated, so touching them earlier throws.
 */
class TimerChallengeFragment : Fragment(), PianoKeyboardView.OnKeyPressListener {

    private lateinit var rootLayout: ConstraintLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvTimer: TextView
    private lateinit var tvCorrect: TextView
    private lateinit var tvError: TextView
    private lateinit var btnPause: ImageButton
    private lateinit var progressBar: ProgressBar
    private lateinit var staffView: StaffView
    private lateinit var noteNameLabel: TextView
    private lateinit var keyboardView: PianoKeyboardView

    /**
     * Kept so pulseProgressBar can skip starting a second pulse while one is still running.
     */
    private var pulseAnimator: ValueAnimator? = null
    /**
     * Set on every key press, even while not running, so the answer observer can highlight the key
     * that was actually pressed. It can hold a press from before the current note.
     */
    private var lastPressedNote: MusicNote? = null

    /**
     * Scoped to this fragment, so it survives a rotation and keeps the round going across view
     * recreation.
     */
    private val viewModel: TimerChallengeViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_timer_challenge, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Find views
        rootLayout = view.findViewById(R.id.timerRoot)
        btnBack = view.findViewById(R.id.btnBack)
        tvTimer = view.findViewById(R.id.tvTimer)
        tvCorrect = view.findViewById(R.id.tvCorrect)
        tvError = view.findViewById(R.id.tvError)
        btnPause = view.findViewById(R.id.btnPause)
        progressBar = view.findViewById(R.id.progressBar)
        staffView = view.findViewById(R.id.staffView)
        noteNameLabel = view.findViewById(R.id.noteNameLabel)
        keyboardView = view.findViewById(R.id.keyboardView)

        // Setup
        keyboardView.onKeyPressListener = this

        // The arguments may be null, and each read then falls back to the same default it would
        // use for a missing key. For example, no bundle gives a 60000 ms (60 s) round that is not
        // daily.
        val args = arguments
        val timeLimitMs = args?.getLong("timeLimit", 60000L) ?: 60000L
        val isDaily = args?.getBoolean("isDaily", false) ?: false
        val dailyDateStr = args?.getString("dailyDate")

        // A daily round takes its clef and note range from the arguments. Otherwise the clef comes
        // from saved settings and the daily range fields are left as they are.
        if (isDaily) {
            val clefStr = args?.getString("dailyClef")
            val clef = ClefType.fromString(clefStr)
            val low = args?.getInt("dailyRangeLow", 60) ?: 60
            val high = args?.getInt("dailyRangeHigh", 72) ?: 72
            val sharps = args?.getBoolean("dailySharps", false) ?: false

            viewModel.timeLimit = timeLimitMs
            viewModel.clef = clef
            viewModel.isDaily = true
            // A missing date becomes empty, and the finished observer then skips storing the daily
            // completion.
            viewModel.dailyDate = dailyDateStr ?: ""
            viewModel.dailyRangeLow = low
            viewModel.dailyRangeHigh = high
            viewModel.dailySharps = sharps

            Analytics.logChallengeStarted("daily", dailyDateStr ?: "")
            Analytics.logScreenView("daily_challenge")
        } else {
            viewModel.timeLimit = timeLimitMs
            viewModel.clef = viewModel.settings.clefType
            viewModel.isDaily = false
            // The label is in whole seconds; for example, 30000 ms is logged as "30s".
            Analytics.logChallengeStarted("timer", "${timeLimitMs / 1000}s")
            Analytics.logScreenView("timer_challenge")
        }

        btnBack.setOnClickListener { onBackPressed() }
        btnPause.setOnClickListener { onPauseTapped() }

        // Set before the observers run, so the first note is drawn with the chosen clef.
        staffView.setClefType(viewModel.clef)

        // The observers are bound to viewLifecycleOwner, so they are dropped with the view and
        // added again on recreation, when LiveData delivers the latest values again.
        setupObservers()

        // Start
        if (viewModel.timeRemaining.value == null) {
            // The view model outlives the view, so a recreated view must not restart a round that
            // has begun, whether it is running, resolving, paused or over.
            viewModel.start()
        }
    }

    /**
     * This stops the round when the view really goes away, for example on navigation. It marks the
     * round as not running and cancels and clears the timer.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // A rotation keeps the round going in the view model for the recreated view.
        if (activity?.isChangingConfigurations == true) return
        viewModel.isRunning.value = false
        viewModel.timer?.cancel()
        viewModel.timer = null
    }

    private fun setupObservers() {
        viewModel.currentNote.observe(viewLifecycleOwner) { note ->
            note ?: return@observe
            // The label is cleared so the previous note's name is not shown under the new note.
            staffView.showNote(note, viewModel.clef, true)
            noteNameLabel.text = ""
        }

        viewModel.correctCount.observe(viewLifecycleOwner) { count ->
            val icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_checkmark_circle)?.mutate()
            icon?.setBounds(0, 0, (18 * resources.displayMetrics.density).toInt(), (18 * resources.displayMetrics.density).toInt())
            val themeColors = ThemeManager.currentTheme.value ?: ThemeColors.DEFAULT
            icon?.let {
                DrawableCompat.setTint(it, themeColors.success)
            }
            tvCorrect.setCompoundDrawablesRelative(icon, null, null, null)
            tvCorrect.compoundDrawablePadding = (4 * resources.displayMetrics.density).toInt()
            tvCorrect.text = count.toString()
        }

        viewModel.errorCount.observe(viewLifecycleOwner) { count ->
            val icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_error)?.mutate()
            icon?.setBounds(0, 0, (18 * resources.displayMetrics.density).toInt(), (18 * resources.displayMetrics.density).toInt())
            val themeColors = ThemeManager.currentTheme.value ?: ThemeColors.DEFAULT
            icon?.let {
                DrawableCompat.setTint(it, themeColors.error)
            }
            tvError.setCompoundDrawablesRelative(icon, null, null, null)
            tvError.compoundDrawablePadding = (4 * resources.displayMetrics.density).toInt()
            tvError.text = count.toString()
        }

        // Seconds come from integer division, so 10999 ms gives 10 and already counts as critical.
        // From 999 ms down to 0 the text stays red but the bar stops pulsing.
        viewModel.timeRemaining.observe(viewLifecycleOwner) { timeMs ->
            tvTimer.text = formatTime(timeMs)

            val themeColors = ThemeManager.currentTheme.value ?: ThemeColors.DEFAULT
            val seconds = timeMs / 1000
            if (seconds <= 10L) {
                tvTimer.setTextColor(themeColors.error)
                progressBar.progressDrawable?.setColorFilter(
                    PorterDuffColorFilter(themeColors.error, PorterDuff.Mode.SRC_IN)
                )
                // Pulse the bar while time is still left
                if (seconds > 0L) {
                    pulseProgressBar()
                }
            } else {
                tvTimer.setTextColor(themeColors.accent)
                progressBar.progressDrawable?.setColorFilter(
                    PorterDuffColorFilter(themeColors.accent, PorterDuff.Mode.SRC_IN)
                )
            }
        }

        // The fraction is scaled by 1000; for example, 0.25 sets the bar to 250.
        viewModel.progress.observe(viewLifecycleOwner) { progress ->
            progressBar.progress = (progress * 1000).toInt()
        }

        // The answer value is a pair of (correct, target). Only a correct answer shows the name,
        // marks the key and plays the staff animation, whose end callback moves on to the next
        // note.
        viewModel.answer.observe(viewLifecycleOwner) { result ->
            result ?: return@observe
            if (result.first) {
                noteNameLabel.text = result.second.displayNameForNaming(
                    PracticeSettings.getInstance(requireContext()).noteNaming
                )
                keyboardView.showAnswerFeedback(lastPressedNote ?: result.second, result.second, true)
                val themeColors = ThemeManager.currentTheme.value ?: ThemeColors.DEFAULT
                staffView.animateCorrect(
                    themeColors.success,
                    listOf(
                        themeColors.success,
                        themeColors.accent,
                        adjustAlpha(themeColors.icon, 0.7f)
                    )
                ) {
                    onCorrectDone()
                }
            } else {
                // With no key pressed yet, a wrong answer shows no keyboard feedback.
                lastPressedNote?.let {
                    keyboardView.showAnswerFeedback(it, result.second, false)
                }
            }
            // Clearing the value stops a recreated view from replaying the same feedback; the null
            // check above skips the cleared value.
            viewModel.answer.value = null
        }

        // Handled once per round: the value is cleared at the end, and the null check ignores that
        // cleared value.
        viewModel.finished.observe(viewLifecycleOwner) { result ->
            if (result == null) return@observe
            saveRecord()

            val category = if (viewModel.isDaily) "daily" else "timer"

            // The stored completions are loaded and a new one is added only if this date is
            // absent. Records older than 90 days are then dropped before the whole list is written
            // back as JSON under the completion_records key.
            if (viewModel.isDaily && viewModel.dailyDate.isNotEmpty()) {
                val context = requireContext()
                val celebrationStore = CelebrationStore.getInstance(context)
                val existing = celebrationStore.loadRecords().toMutableList()
                // A daily date is stored and reported only once
                if (existing.none { it.dateString == viewModel.dailyDate }) {
                    existing.add(
                        CompletionRecord(
                            viewModel.dailyDate,
                            result.correctCount,
                            result.errorCount,
                            result.accuracy,
                            System.currentTimeMillis()
                        )
                    )
                    // 90 days × 86,400,000 ms = 7,776,000,000 ms before now; the record just added
                    // always falls inside this window.
                    val cutoff = System.currentTimeMillis() - 90L * 86_400_000L
                    val recent = existing.filter { it.completedAt > cutoff }
                    val json = JSONArray()
                    recent.forEach {
                        json.put(JSONObject().apply {
                            put("dateString", it.dateString)
                            put("correct", it.correct)
                            put("errors", it.errors)
                            put("accuracy", it.accuracy)
                            put("completedAt", it.completedAt)
                        })
                    }
                    celebrationStore.prefs
                        .edit()
                        .putString("completion_records", json.toString())
                        .apply()
                    Analytics.firebase().logEvent("daily_challenge_completed", Bundle().apply {
                        putInt("correct", result.correctCount)
                        putInt("errors", result.errorCount)
                        // Accuracy is rounded to a whole number; for example, 87.6 becomes 88.
                        putInt("accuracy", Math.round(result.accuracy).toInt())
                        putString("date", viewModel.dailyDate)
                    })
                }
            }

            // Game Center score submit
            if (!viewModel.isDaily) {
                activity?.let { act ->
                    val leaderboardId = when (viewModel.timeLimit) {
                        30000L -> "ims.timed.30"
                        60000L -> "ims.timed.60"
                        120000L -> "ims.timed.120"
                        else -> null
                    }
                    val gameServices = GameServices.getInstance(act)
                    if (gameServices.isSignedIn && leaderboardId != null) {
                        PlayGames.getLeaderboardsClient(act).submitScore(
                            leaderboardId,
                            result.correctCount.toLong()
                        )
                        Analytics.firebase().logEvent("game_center_score_submitted", Bundle().apply {
                            putString("leaderboard_id", leaderboardId)
                            putInt("score", result.correctCount)
                        })
                    }
                }
            }

            // Logged for every finished round, daily or timed, and always marked as completed.
            Analytics.logChallengeCompleted(category, true, result.correctCount, result.errorCount, result.accuracy)
            showResultDialog(result)
            viewModel.finished.value = null
        }

        viewModel.isRunning.observe(viewLifecycleOwner) { updatePauseButtonIcon() }

        ThemeManager.currentTheme.observe(viewLifecycleOwner) { applyTheme(it) }
    }

    /**
     * lastPressedNote is set before the running check. The recorder sees every press while
     * running, including presses during resolving, which checkAnswer then ignores.
     */
    override fun onKeyPressed(key: PianoKey) {
        lastPressedNote = key.note
        if (viewModel.isRunning.value != true) return
        viewModel.recorder.record(key.note, viewModel.currentNote.value)
        checkAnswer(key.note)
    }

    /**
     * Presses are ignored while paused, while resolving, and while no note is shown. Only noteName
     * and accidental are compared, so notes that differ in any other field still match.
     */
    private fun checkAnswer(pressed: MusicNote) {
        if (viewModel.isRunning.value != true) return
        if (viewModel.isResolving.value == true) return
        val target = viewModel.currentNote.value ?: return

        val correct = pressed.noteName == target.noteName && pressed.accidental == target.accidental
        WeakNoteHolder.getInstance(viewModel.context())
            .recordAnswer(target, viewModel.clef, correct)

        if (correct) {
            viewModel.correctCount.value = (viewModel.correctCount.value ?: 0) + 1
            viewModel.streak += 1
            // lastNote is reset so the next wrong key counts again. Setting currentNote to null
            // makes further presses return early until advance supplies a new note.
            viewModel.lastNote = null
            viewModel.currentNote.value = null
            WeakNoteHolder.getInstance(viewModel.context())
                .recordCorrect(target, viewModel.clef)

            FlameStreak.getInstance(viewModel.context()).recordPractice()
        } else {
            viewModel.streak = 0
            // Repeating the same wrong key counts as one error
            val hasSameError = pressed.noteName == viewModel.lastNote?.noteName
                    && pressed.accidental == viewModel.lastNote?.accidental
            if (!hasSameError) {
                viewModel.errorCount.value = (viewModel.errorCount.value ?: 0) + 1
                viewModel.lastNote = pressed
                viewModel.wrongNotes.add(target)
            }
        }
        // Posted after the counts change, so the observer sees the updated totals.
        viewModel.answer.value = Pair(correct, target)
    }

    private fun onPauseTapped() {
        viewModel.togglePause()
    }

    /**
     * A running round is paused before the quit prompt, so time does not run while the dialog is
     * open.
     */
    private fun onBackPressed() {
        if (viewModel.isRunning.value == true) {
            viewModel.togglePause()
        }
        showQuitAlert()
    }

    private fun showQuitAlert() {
        val themeColors = ThemeManager.currentTheme.value ?: ThemeColors.DEFAULT
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.quit_title)
            .setMessage(R.string.quit_message)
            .setPositiveButton(R.string.btn_leave) { _, _ ->
                viewModel.isRunning.value = false
                viewModel.timer?.cancel()
                viewModel.timer = null
                findNavController().navigateUp()
            }
            .setNegativeButton(R.string.btn_stay) { _, _ ->
                val isRunning = viewModel.isRunning.value == true
                val isResolving = viewModel.isResolving.value == true
                if (!isRunning && !isResolving) viewModel.togglePause()
            }
            .create()
        dialog.show()
        // The buttons can be looked up only after show, so the colors are set afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(themeColors.accent)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(themeColors.secondaryText)
    }

    private fun showResultDialog(result: ChallengeResult) {
        val act = activity
        if (act != null) {
            // Called only while the fragment has an activity.
            ProgressStore.getInstance(requireContext()).onSessionCompleted(act)
        }

        // The listener is registered on the child fragment manager before the dialog is shown.
        // Retry restarts in place, and back to menu leaves the screen.
        childFragmentManager.setFragmentResultListener(TimerResultDialogFragment.REQUEST_KEY, viewLifecycleOwner) { _, bundle ->
            when (bundle.getString(TimerResultDialogFragment.RESULT_ACTION)) {
                TimerResultDialogFragment.ACTION_RETRY -> restartChallenge()
                TimerResultDialogFragment.ACTION_BACK_TO_MENU -> findNavController().navigateUp()
            }
        }

        // Names are de-duplicated, so a note missed several times is listed once.
        val noteNames = viewModel.wrongNotes.map { it.displayName }.distinct()
        // The total is correct plus errors, and avgSeconds is passed in milliseconds.
        val fragment = TimerResultDialogFragment.newInstance(
            viewModel.timeLimit,
            result.correctCount,
            result.errorCount,
            result.correctCount + result.errorCount,
            result.accuracy,
            result.avgSeconds * 1000,
            noteNames,
        )
        fragment.show(childFragmentManager, "timer_result")
    }

    private fun updatePauseButtonIcon() {
        val running = viewModel.isRunning.value == true
        // The button shows pause while running and play otherwise.
        btnPause.setImageResource(if (running) R.drawable.ic_pause else R.drawable.ic_play)
        btnPause.contentDescription = if (running) getString(R.string.cd_pause_challenge)
            else getString(R.string.cd_resume_challenge)
    }

    private fun onCorrectDone() {
        viewModel.advance()
    }

    /**
     * This runs on each time update in the final seconds, and the guard avoids overlapping pulses.
     * Each pulse takes the bar's alpha from 1.0 to 0.4 and back over 600 ms.
     */
    private fun pulseProgressBar() {
        if (pulseAnimator?.isRunning == true) return
        pulseAnimator = ValueAnimator.ofFloat(1.0f, 0.4f, 1.0f).apply {
            duration = 600
            addUpdateListener { animatePulse(it) }
        }
        pulseAnimator?.start()
    }

    private fun animatePulse(animator: ValueAnimator) {
        progressBar.alpha = animator.animatedValue as Float
    }

    /**
     * For example, 75400 ms is 75 s and shows "1:15", while 9800 ms shows "9" with no minutes
     * part.
     */
    private fun formatTime(ms: Long): String {
        val totalSeconds = (ms / 1000).toInt()
        val m = totalSeconds / 60
        val s = totalSeconds % 60
        return if (m > 0) "%d:%02d".format(m, s) else "$s"
    }

    /**
     * Nothing is saved for a round with no answers. The duration stored is the time limit, not the
     * time actually played.
     */
    private fun saveRecord() {
        if (viewModel.answeredCount() <= 0) return
        val record = PracticeRecord(
            clef = viewModel.clef.name,
            correctCount = viewModel.correctCount.value ?: 0,
            errorCount = viewModel.errorCount.value ?: 0,
            duration = viewModel.timeLimit
        )
        PracticeRecordRepository.getInstance(requireContext()).addRecord(record)
    }

    /**
     * Resets the view state the observers would leave behind before starting again: the critical
     * colors, the alpha from the pulse, the staff and label, and the pause icon.
     */
    private fun restartChallenge() {
        val themeColors = ThemeManager.currentTheme.value ?: ThemeColors.DEFAULT
        tvTimer.setTextColor(themeColors.accent)
        progressBar.progressDrawable?.setColorFilter(
            PorterDuffColorFilter(themeColors.accent, PorterDuff.Mode.SRC_IN)
        )
        progressBar.alpha = 1f

        staffView.clearNote()
        noteNameLabel.text = ""

        btnPause.setImageResource(R.drawable.ic_pause)
        btnPause.contentDescription = getString(R.string.cd_pause_challenge)

        viewModel.start()
    }

    private fun applyTheme(theme: ThemeColors) {
        rootLayout.setBackgroundColor(theme.background)

        // Before any time is posted, the full limit is used, so a new round is not drawn as
        // critical. The same 10 second threshold as the timer observer applies.
        val remaining = viewModel.timeRemaining.value ?: viewModel.timeLimit
        val isCritical = remaining / 1000 <= 10L

        tvTimer.setTextColor(if (isCritical) theme.error else theme.accent)
        tvCorrect.setTextColor(theme.success)
        tvError.setTextColor(theme.error)
        btnBack.setColorFilter(theme.icon)
        btnPause.setColorFilter(theme.icon)
        noteNameLabel.setTextColor(theme.secondaryText)

        staffView.setStaffLineColor(theme.staffLine)
        staffView.setNoteColor(theme.accent)
        progressBar.progressDrawable?.setColorFilter(
            PorterDuffColorFilter(
                if (isCritical) theme.error else theme.accent,
                PorterDuff.Mode.SRC_IN
            )
        )

        keyboardView.whiteKeyColor = theme.whiteKey
        keyboardView.blackKeyColor = theme.blackKey
        keyboardView.correctColor = theme.success
        keyboardView.errorColor = theme.error
    }

    /**
     * Replaces the alpha instead of scaling it: a factor of 0.7 gives 178 (255 × 0.7 = 178.5,
     * truncated). The color's own alpha is discarded.
     */
    private fun adjustAlpha(color: Int, factor: Float): Int {
        val alpha = (255 * factor).toInt()
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return Color.argb(alpha, red, green, blue)
    }
}
