package viewmodels

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import core.SrsRepository
import tw.valvaria.ims.models.Achievement
import tw.valvaria.ims.models.ClefType
import tw.valvaria.ims.models.ExamLevel
import tw.valvaria.ims.models.MusicNote
import tw.valvaria.ims.models.NoteDatabase
import tw.valvaria.ims.models.PracticeSettings

/**
 * State of the free note-reading drill (PracticeFragment). The fragment does the bookkeeping of
 * each answer and reads and writes these fields directly; they outlive a rotation.
 */
class PracticeViewModel(application: Application) : AndroidViewModel(application) {

    @JvmField val settings: PracticeSettings = PracticeSettings.getInstance(application)
    @JvmField val clefType = MutableLiveData<ClefType>(settings.clefType)
    @JvmField val currentNote = MutableLiveData<MusicNote?>()
    @JvmField val correctCount = MutableLiveData(0)
    @JvmField val errorCount = MutableLiveData(0)
    @JvmField val answerResult = MutableLiveData<Pair<Boolean, MusicNote>?>()
    @JvmField val achievementEvent = MutableLiveData<Achievement?>()
    @JvmField val challengeModePrompt = MutableLiveData(false)
    @JvmField val permissionRequest = MutableLiveData(false)
    @JvmField val keyPressRecorder = KeyPressRecorder()

    @JvmField var consecutiveCorrect = 0
    @JvmField var wrongAnswerCount = 0
    @JvmField var lastWrongNote: MusicNote? = null
    @JvmField var challengePromptShown = false
    @JvmField var lastPromptShownAt = 0L
    /** Epoch ms from which usage time is not yet credited; 0 = not started. */
    @JvmField var usageTimerStart = 0L

    @JvmField var srsEnabled = true
    @JvmField var srsSessionActive = false
    @JvmField var srsReviewedCount = 0
    @JvmField var srsCorrectCount = 0
    @JvmField var srsErrorCount = 0

    private var lastNote: MusicNote? = null

    // Exam practice (ExamPracticeFragment): one exam grade, its notes and the notes missed.
    @JvmField var level: ExamLevel? = null
    @JvmField var clef: ClefType = ClefType.TREBLE
    @JvmField var notes: List<MusicNote> = emptyList()
    @JvmField val missedNotes = ArrayList<MusicNote>()
    /** TRUE once the grade's required count is reached; null while the exam runs. */
    @JvmField val sessionCompleted = MutableLiveData<Boolean?>()

    /** Starts the exam afresh and asks its first note. */
    fun begin() {
        resetSession()
        missedNotes.clear()
        answerResult.value = null
        sessionCompleted.value = null
        nextQuestion()
    }

    /** The next note of the exam, not the one just asked. */
    fun nextQuestion() {
        lastNote = NoteDatabase.randomNote(notes, lastNote)
        currentNote.value = lastNote
    }

    fun getAppContext(): Context = getApplication<Application>().applicationContext

    /** Answers given in this session, right or wrong. */
    fun getSessionCount(): Int = (correctCount.value ?: 0) + (errorCount.value ?: 0)

    fun resetSession() {
        correctCount.value = 0
        errorCount.value = 0
        consecutiveCorrect = 0
        wrongAnswerCount = 0
        lastWrongNote = null
        usageTimerStart = 0L
    }

    /**
     * The next note of the settings' pool, not the previous one. During a review session the
     * notes whose SRS card is due are drawn first.
     */
    fun pickNextNote() {
        var pool = settings.currentNotePool()
        if (srsSessionActive && srsEnabled) {
            val clef = clefType.value ?: ClefType.TREBLE
            val today = SrsRepository.today()
            val cards = SrsRepository.getInstance(getAppContext()).loadCards()
            val due = pool.filter { note -> cards[SrsRepository.keyFor(note, clef)]?.let { it.dueDate <= today } == true }
            if (due.isNotEmpty()) pool = due
        }
        val next = NoteDatabase.randomNote(pool, lastNote)
        lastNote = next
        currentNote.value = next
    }
}

/** Logs each raw key press with the note that was asked, if any. */
class KeyPressRecorder {
    fun record(pressed: MusicNote, expected: MusicNote?) {
        Log.d("KeyPress", "pressed=${pressed.displayName} expected=${expected?.displayName}")
    }
}
