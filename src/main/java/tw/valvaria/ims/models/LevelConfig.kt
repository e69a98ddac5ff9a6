/*
 * Defines a fixed table of ten levels, each pairing a pitch range and a sharps flag with a
 * required count of correct answers and resource keys for its name and description. The pitch
 * numbers are on the same scale that MusicNote.fromPitch splits into octave and semitone. Levels 1
 * to 3 each widen the range. From level 3 on, each even level keeps the previous range and turns
 * on includeSharps, and the following odd level widens the range again. forLevel is the only
 * lookup into the table.
 */
package tw.valvaria.ims.models


/**
 * noteRange is inclusive at both ends, so IntRange(60, 64) covers five pitches, 60 through 64.
 */
data class LevelConfig(
    val level: Int,
    val nameKey: String,
    val noteRange: IntRange,
    val includeSharps: Boolean,
    val requiredCorrect: Int,
    val descriptionKey: String,
) {
    companion object {
        /**
         * Level numbers run 1 to 10 in list order, and requiredCorrect never decreases from one
         * level to the next, rising from 10 to 40.
         */
        val allLevels: List<LevelConfig> =
            listOf(
                LevelConfig(
                    1,
                    "level_1_name",
                    IntRange(60, 64),
                    false,
                    10,
                    "level_1_description",
                ),
                LevelConfig(
                    2,
                    "level_2_name",
                    IntRange(60, 67),
                    false,
                    15,
                    "level_2_description",
                ),
                LevelConfig(
                    3,
                    "level_3_name",
                    IntRange(60, 72),
                    false,
                    20,
                    "level_3_description",
                ),
                LevelConfig(
                    4,
                    "level_4_name",
                    IntRange(60, 72),
                    true,
                    20,
                    "level_4_description",
                ),
                LevelConfig(
                    5,
                    "level_5_name",
                    IntRange(57, 76),
                    false,
                    25,
                    "level_5_description",
                ),
                LevelConfig(
                    6,
                    "level_6_name",
                    IntRange(57, 76),
                    true,
                    25,
                    "level_6_description",
                ),
                LevelConfig(
                    7,
                    "level_7_name",
                    IntRange(53, 81),
                    false,
                    30,
                    "level_7_description",
                ),
                LevelConfig(
                    8,
                    "level_8_name",
                    IntRange(53, 81),
                    true,
                    30,
                    "level_8_description",
                ),
                LevelConfig(
                    9,
                    "level_9_name",
                    IntRange(48, 84),
                    false,
                    35,
                    "level_9_description",
                ),
                LevelConfig(
                    10,
                    "level_10_name",
                    IntRange(48, 84),
                    true,
                    40,
                    "level_10_description",
                ),
            )

        /**
         * A linear search over the ten entries; any number outside 1..10, such as 0 or 11, returns
         * null, which callers have to handle.
         */
        fun forLevel(level: Int): LevelConfig? {
            return allLevels.find { it.level == level }
        }
    }
}
