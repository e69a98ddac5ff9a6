package util

/** One stat drawn on the shared score card: its colour, label and number. */
data class StatRow(val color: Int, val title: String, val value: String)
