package mastery

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import services.WeakNoteHolder
import tw.valvaria.ims.models.ClefType
import tw.valvaria.ims.models.NoteDatabase
import tw.valvaria.ims.models.PracticeSettings
import tw.valvaria.ims.services.WeakNoteService.WeakNote

/** The mastery map's cells for the chosen clef, from the weak-note stats the practice screens save. */
class MasteryMapViewModel(application: Application) : AndroidViewModel(application) {

    private val settings = PracticeSettings.getInstance(application)
    private val cells = MutableLiveData<List<MasteryCell>>(emptyList())

    @JvmField val notes: LiveData<List<MasteryCell>> = cells
    @JvmField val insufficient = MutableLiveData(false)
    // The map has treble and bass tabs only; a MIXED setting opens on treble.
    @JvmField val clef = MutableLiveData(if (settings.clefType == ClefType.BASS) ClefType.BASS else ClefType.TREBLE)

    fun reload() {
        val clefType = clef.value ?: ClefType.TREBLE
        val stats = WeakNoteHolder.getInstance(getApplication()).weakNotes
        val list = NoteDatabase.notes(clefType, includeAccidentals = settings.includeSharps).map { note ->
            val ns = stats[WeakNoteHolder.noteKey(note, clefType)]
            MasteryCell(note, levelOf(ns), ns)
        }
        cells.value = list
        insufficient.value = list.all { it.level == MasteryLevel.GRAY }
    }

    // Same thresholds as the statistics card: 3 attempts, then 80 % / 50 %.
    private fun levelOf(ns: WeakNote?): MasteryLevel = when {
        ns == null || ns.totalAttempts < 3 -> MasteryLevel.GRAY
        ns.accuracy >= 0.8 -> MasteryLevel.GREEN
        ns.accuracy >= 0.5 -> MasteryLevel.YELLOW
        else -> MasteryLevel.RED
    }
}
