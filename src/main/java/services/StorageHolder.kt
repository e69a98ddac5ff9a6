package services

import android.content.Context
import managers.ReminderScheduler

/** Opens the stores whose saved data the statistics and exam screens read. */
object StorageHolder {

    /** The reminder alarms, which the theme carousel refreshes. */
    @JvmField val reminderScheduler = ReminderScheduler

    @JvmStatic
    fun init(context: Context) {
        PracticeRecordRepository.getInstance(context)
        WeakNoteHolder.getInstance(context)
        AchievementService.getInstance(context)
    }
}
