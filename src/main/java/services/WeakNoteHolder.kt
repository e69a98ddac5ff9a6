package services

import android.content.Context
import core.SrsRepository
import org.json.JSONArray
import org.json.JSONObject
import tw.valvaria.ims.models.ClefType
import tw.valvaria.ims.models.MusicNote
import tw.valvaria.ims.services.WeakNoteService.WeakNote

/**
 * Answer stats per note and clef (any octave), kept by [WeakNote.key] as a JSON array under
 * "weak_notes". A note is weak while it has errors left in errorCount.
 */
class WeakNoteHolder private constructor(private val context: Context) {

    private val prefs = context.getSharedPreferences("ims_weak_notes", Context.MODE_PRIVATE)

    /** Every note's stats by [WeakNote.key]. */
    val weakNotes: MutableMap<String, WeakNote> = LinkedHashMap()

    init {
        val array = JSONArray(prefs.getString("weak_notes", "[]"))
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            val note = WeakNote(o.getString("noteNameRaw"), o.getString("accidentalStr"), o.getString("clefStr"),
                o.getInt("errorCount"), o.getLong("lastErrorDate"), o.optInt("totalAttempts"))
            weakNotes[note.key] = note
        }
    }

    /** Counts an attempt at the note, and an error when it was answered wrong. */
    @Synchronized
    fun recordAnswer(note: MusicNote, clef: ClefType, correct: Boolean) {
        val stats = weakNotes.getOrPut(noteKey(note, clef)) {
            WeakNote(note.noteName.name, note.accidental.name, clef.name, 0, 0L)
        }
        stats.totalAttempts++
        if (!correct) {
            stats.errorCount++
            stats.lastErrorDate = System.currentTimeMillis()
            SrsRepository.getInstance(context).addCard(stats)
        }
        save()
    }

    /** A correct answer works off one past error of the note; the attempt is counted by recordAnswer. */
    @Synchronized
    fun recordCorrect(note: MusicNote, clef: ClefType) {
        val stats = weakNotes[noteKey(note, clef)] ?: return
        if (stats.errorCount > 0) {
            stats.errorCount--
            save()
        }
    }

    /** The clef's notes that have errors, most errors first. */
    @Synchronized
    fun getWeakNotes(clef: ClefType): List<WeakNote> =
        weakNotes.values.filter { it.clefStr == clef.name && it.errorCount > 0 }.sortedByDescending { it.errorCount }

    /** Every note of the clef that has stats. */
    fun notesFor(clef: ClefType): List<WeakNote> = weakNotes.values.filter { it.clefStr == clef.name }

    /** Up to [limit] of the clef's weak notes, lowest accuracy first. */
    fun topWeakNotes(limit: Int, clef: ClefType): List<WeakNote> =
        getWeakNotes(clef).sortedBy { it.accuracy }.take(limit)

    private fun save() {
        val array = JSONArray()
        for (n in weakNotes.values) {
            array.put(JSONObject().put("noteNameRaw", n.noteNameRaw).put("accidentalStr", n.accidentalStr)
                .put("clefStr", n.clefStr).put("errorCount", n.errorCount).put("lastErrorDate", n.lastErrorDate)
                .put("totalAttempts", n.totalAttempts))
        }
        prefs.edit().putString("weak_notes", array.toString()).apply()
    }

    companion object {
        private var instance: WeakNoteHolder? = null

        /** The instance of the running application. */
        @Synchronized
        fun getInstance(context: Context): WeakNoteHolder {
            return instance?.takeIf { it.context === context.applicationContext }
                ?: WeakNoteHolder(context.applicationContext).also { instance = it }
        }

        /** The note's [WeakNote.key] under the clef, e.g. "TREBLE:C:SHARP". */
        @JvmStatic
        fun noteKey(note: MusicNote, clef: ClefType): String = "${clef.name}:${note.noteName.name}:${note.accidental.name}"
    }
}
