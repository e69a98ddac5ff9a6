package core

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import services.WeakNoteHolder
import tw.valvaria.ims.models.ClefType
import tw.valvaria.ims.models.MusicNote
import tw.valvaria.ims.services.WeakNoteService.WeakNote
import java.util.Calendar

/** The spaced-review schedule: a JSON map of [SrsCard]s by note key under "srs_schedule". */
class SrsRepository private constructor(@JvmField val context: Context) {

    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("ims_srs", Context.MODE_PRIVATE)

    @JvmField
    val gson = Gson()

    fun loadCards(): Map<String, SrsCard> {
        val json = prefs.getString("srs_schedule", null) ?: return emptyMap()
        return gson.fromJson(json, object : TypeToken<LinkedHashMap<String, SrsCard>>() {}.type)
    }

    /** Cards due today or earlier. */
    val dueCount: Int
        get() = loadCards().values.count { it.dueDate <= today() }

    /**
     * Gives a note answered wrong a card, due today, when it has none yet; the card is built as
     * PracticeFragment's first seeding builds one for a weak note.
     */
    fun addCard(note: WeakNote) {
        val cards = LinkedHashMap(loadCards())
        if (cards[note.key] != null) return
        cards[note.key] = SrsCard(note.key, note.clefStr, firstInterval(note.errorCount), today())
        prefs.edit().putString("srs_schedule", gson.toJson(cards)).apply()
    }

    companion object {
        private var instance: SrsRepository? = null

        /** The instance of the running application. */
        @Synchronized
        fun getInstance(context: Context): SrsRepository {
            return instance?.takeIf { it.context === context.applicationContext }
                ?: SrsRepository(context.applicationContext).also { instance = it }
        }

        /** Today as a yyyyMMdd number, the form of [SrsCard.dueDate]. */
        @JvmStatic
        fun today(): Int = dateNumber(Calendar.getInstance())

        /** The day of [cal] as a yyyyMMdd number; Calendar's month is zero-based, hence the +1. */
        @JvmStatic
        fun dateNumber(cal: Calendar): Int =
            cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH)

        /** A new card's interval in days: 1 from 5 errors, 2 from 3, else 3. */
        @JvmStatic
        fun firstInterval(errorCount: Int): Int = if (errorCount >= 5) 1 else if (errorCount >= 3) 2 else 3

        /** The card key of a note, the same as its weak-note key. */
        @JvmStatic
        fun keyFor(note: MusicNote, clef: ClefType): String = WeakNoteHolder.noteKey(note, clef)
    }
}
