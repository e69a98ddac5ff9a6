package mastery

/** How well a note is known on the mastery map; GRAY = fewer than 3 attempts. */
enum class MasteryLevel { GREEN, YELLOW, RED, GRAY }
