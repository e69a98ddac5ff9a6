/*
 * Closed list of achievement identifiers: first correct answer, streaks, perfect runs, speed,
 * levels, note counts and exam grades. The constants carry no data, so their names and declaration
 * order are all they provide.
 */
package tw.valvaria.ims.models;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

/**
 * 所有成就類型。
 */
public enum AchievementType {

    FIRST_CORRECT,
    STREAK_3,
    STREAK_7,
    STREAK_30,
    PERFECT_10,
    PERFECT_25,
    SPEED_30,
    SPEED_60,
    ALL_CLEFS,
    LEVEL_5,
    LEVEL_10,
    LEVEL_MASTER,
    NOTES_100,
    NOTES_500,
    NOTES_1000,

    // ------------------------------------------------------------------
    // 考試等級成就
    // ------------------------------------------------------------------
    EXAM_GRADE_1,
    EXAM_GRADE_5,
    EXAM_GRADE_10,
    EXAM_ALL_GRADES;

    private static final EnumEntries<AchievementType> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<AchievementType> getEntries() {
        return ENTRIES;
    }
}
