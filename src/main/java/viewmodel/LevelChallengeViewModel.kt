package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import data.LevelUnlockStore
import tw.valvaria.ims.models.ClefType
import tw.valvaria.ims.models.LevelConfig
import tw.valvaria.ims.models.MusicNote
import tw.valvaria.ims.models.NoteDatabase
import viewmodels.KeyPressRecorder

/**
 * State of one level of the level challenge. LevelChallengeFragment sets the config, clef and note
 * pool, grades the key presses into these fields and observes the LiveData.
 */
class LevelChallengeViewModel(application: Application) : AndroidViewModel(application) {
    @JvmField var levelConfig: LevelConfig? = null
    @JvmField var clefType: ClefType = ClefType.TREBLE
    @JvmField var notePool: List<MusicNote> = emptyList()

    @JvmField val targetNote = MutableLiveData<MusicNote?>()
    @JvmField val correctCount = MutableLiveData(0)
    @JvmField val errorCount = MutableLiveData(0)
    @JvmField val answerResult = MutableLiveData<Pair<Boolean, MusicNote>?>()
    @JvmField val levelResult = MutableLiveData<Boolean?>()

    @JvmField var streak = 0
    @JvmField var lastWrongNote: MusicNote? = null
    @JvmField val missedNotes = ArrayList<MusicNote>()

    @JvmField val unlockStore = LevelUnlockStore.getInstance(application)
    @JvmField val keyPressTracker = KeyPressRecorder()

    /** Starts the level afresh: counters cleared and the first target drawn from the pool. */
    fun startLevel() {
        correctCount.value = 0
        errorCount.value = 0
        streak = 0
        lastWrongNote = null
        missedNotes.clear()
        levelResult.value = null
        answerResult.value = null
        targetNote.value = NoteDatabase.randomNote(notePool, null)
    }
}
