/*
 * Runs one timed round: start picks the note pool from the daily range or the practice settings,
 * starts a CountDownTimer and shows the first note, and advance shows each next one. The timer
 * ticks every 100 ms into timeRemaining and progress and, at zero, stops the round and posts a
 * ChallengeResult to finished. currentNote's setter keeps isResolving in step with it, and
 * Recorder measures answer times from the moment advance shows a note, with paused time taken out.
 */
package viewmodels

import android.app.Application
import android.content.Context
import android.os.CountDownTimer
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import tw.valvaria.ims.models.ClefType
import tw.valvaria.ims.models.MusicNote
import tw.valvaria.ims.models.NoteDatabase
import tw.valvaria.ims.models.PracticeSettings

/**
 * State of a timed or daily round for TimerChallengeFragment: the countdown, the target note and
 * the counters. The fragment scores the answers; the view model runs the clock, hands out notes
 * and posts the result when time is up.
 */
class TimerChallengeViewModel(application: Application) : AndroidViewModel(application) {

    var timeLimit = 60000L
    var clef = ClefType.TREBLE
    var isDaily = false
    var dailyDate = ""
    var dailyRangeLow = 60
    var dailyRangeHigh = 72
    var dailySharps = false
    var streak = 0
    var lastNote: MusicNote? = null
    var timer: CountDownTimer? = null

    val settings: PracticeSettings = PracticeSettings.getInstance(application)
    val recorder = Recorder()
    val wrongNotes = mutableListOf<MusicNote>()

    val isRunning = MutableLiveData(false)
    /** True while a correctly answered note waits for advance(). */
    val isResolving = MutableLiveData(false)
    val currentNote = object : MutableLiveData<MusicNote?>() {
        override fun setValue(value: MusicNote?) {
            super.setValue(value)
            // Null while running means a correctly answered note awaits advance; any real note, or
            // null after the round stops, clears isResolving.
            isResolving.value = value == null && isRunning.value == true
        }
    }
    val correctCount = MutableLiveData(0)
    val errorCount = MutableLiveData(0)
    val timeRemaining = MutableLiveData<Long>()
    /** Elapsed part of the round, 0..1. */
    val progress = MutableLiveData(0f)
    val answer = MutableLiveData<Pair<Boolean, MusicNote>?>()
    val finished = MutableLiveData<ChallengeResult?>()

    private var pool: List<MusicNote> = emptyList()
    private var shown: MusicNote? = null
    private var pausedAt = 0L

    fun context(): Context = getApplication()

    fun answeredCount(): Int = (correctCount.value ?: 0) + (errorCount.value ?: 0)

    fun start() {
        timer?.cancel()
        correctCount.value = 0
        errorCount.value = 0
        wrongNotes.clear()
        recorder.times.clear()
        streak = 0
        lastNote = null
        shown = null
        // The daily pool uses the fixed range and sharps option stored on the view model instead
        // of the player's settings.
        pool = if (isDaily) NoteDatabase.notes(clef, dailySharps, dailyRangeLow..dailyRangeHigh)
            else NoteDatabase.notes(clef, settings.includeSharps, settings.noteRange)
        timeRemaining.value = timeLimit
        progress.value = 0f
        // runTimer must come first: it sets isRunning, and advance returns at once while that is
        // not true.
        runTimer(timeLimit)
        advance()
    }

    fun togglePause() {
        if (isRunning.value == true) {
            timer?.cancel()
            timer = null
            // Resuming shifts noteShownAt forward by the time since this stamp: a note shown at 10
            // 000 ms, paused at 12 000 and resumed at 20 000 moves to 18 000, so an answer at 21
            // 000 records 3 000 ms.
            pausedAt = SystemClock.elapsedRealtime()
            isRunning.value = false
            // currentNote stays as it was, so isResolving is cleared here directly.
            isResolving.value = false
        } else if (finished.value == null && (timeRemaining.value ?: 0L) > 0L) {
            // Paused time does not count in the answer time.
            recorder.noteShownAt += SystemClock.elapsedRealtime() - pausedAt
            runTimer(timeRemaining.value ?: timeLimit)
            // A pause while resolving leaves currentNote null; resuming shows the next note.
            if (currentNote.value == null) advance()
        }
    }

    /** Shows the next note; does nothing once the round has stopped. */
    fun advance() {
        if (isRunning.value != true) return
        val note = NoteDatabase.randomNote(pool, shown)
        shown = note
        recorder.noteShownAt = SystemClock.elapsedRealtime()
        currentNote.value = note
    }

    private fun runTimer(ms: Long) {
        isRunning.value = true
        timer = object : CountDownTimer(ms, 100L) {
            override fun onTick(left: Long) {
                timeRemaining.value = left
                // Progress is measured against the full limit, so a resumed timer continues where
                // it stopped; 45 000 ms left of 60 000 gives 0.25.
                progress.value = 1f - left.toFloat() / timeLimit
            }

            override fun onFinish() {
                timer = null
                timeRemaining.value = 0L
                progress.value = 1f
                // isRunning goes false before currentNote is cleared, so the setter sees a stopped
                // round and clears isResolving.
                isRunning.value = false
                currentNote.value = null
                val correct = correctCount.value ?: 0
                val total = answeredCount()
                // 8 correct and 2 wrong give an accuracy of 80.0, and no answers give 0 instead of
                // dividing by zero; answer times average in ms and turn into seconds, so 1 200 and
                // 800 give 1.0.
                finished.value = ChallengeResult(
                    correct,
                    errorCount.value ?: 0,
                    if (total > 0) correct * 100.0 / total else 0.0,
                    if (recorder.times.isEmpty()) 0.0 else recorder.times.average() / 1000.0
                )
            }
        }.start()
    }

    override fun onCleared() {
        timer?.cancel()
    }

    /** Time from each note being shown to each key pressed for it. */
    class Recorder {
        var noteShownAt = 0L
        val times = mutableListOf<Long>()

        fun record(pressed: MusicNote, target: MusicNote?) {
            // A press with no target note records no time; each press for the same target is timed
            // from the one noteShownAt.
            if (target != null) times.add(SystemClock.elapsedRealtime() - noteShownAt)
        }
    }
}
