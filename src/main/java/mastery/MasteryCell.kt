package mastery

import tw.valvaria.ims.models.MusicNote
import tw.valvaria.ims.services.WeakNoteService.WeakNote

/** One tile of the mastery map: the note, its level and its answer stats (null = never answered). */
class MasteryCell(
    @JvmField val note: MusicNote,
    @JvmField val level: MasteryLevel,
    @JvmField val stats: WeakNote?,
)
