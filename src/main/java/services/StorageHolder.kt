package services

import android.content.Context

/** Opens the stores whose saved data the statistics and exam screens read. */
object StorageHolder {

    @JvmStatic
    fun init(context: Context) {
        PracticeRecordRepository.getInstance(context)
        WeakNoteHolder.getInstance(context)
        AchievementService.getInstance(context)
    }
}
