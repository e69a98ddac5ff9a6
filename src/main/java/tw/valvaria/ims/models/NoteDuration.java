/*
 * Defines five note lengths, each with its beat value relative to a quarter note and a display
 * name. From these it derives how each is drawn: flag count, filled or hollow notehead, and
 * whether it has a stem.
 */
package tw.valvaria.ims.models;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

/**
 * 音符時值。
 */
public enum NoteDuration {

    WHOLE(4.0, "Whole"),
    HALF(2.0, "Half"),
    QUARTER(1.0, "Quarter"),
    EIGHTH(0.5, "Eighth"),
    SIXTEENTH(0.25, "Sixteenth");

    private static final EnumEntries<NoteDuration> ENTRIES = EnumEntriesKt.enumEntries(values());
    private final double beats;
    private final String displayName;

    NoteDuration(double beats, String displayName) {
        this.beats = beats;
        this.displayName = displayName;
    }

    public static EnumEntries<NoteDuration> getEntries() {
        return ENTRIES;
    }

    /**
     * 所需的符尾旗數：Whole/Half 無旗、Quarter 無旗、Eighth 1 旗、Sixteenth 2 旗。
     */
    public final int getFlagCount() {
        // Each halving below a quarter adds one flag: EIGHTH has one and SIXTEENTH has two.
        switch (this) {
            case EIGHTH:
                return 1;
            case SIXTEENTH:
                return 2;
            case WHOLE:
            case HALF:
            case QUARTER:
                return 0;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * true 表示 Quarter 以下有實心符頭。
     */
    public final boolean isFilledNotehead() {
        // WHOLE and HALF are hollow; QUARTER, EIGHTH and SIXTEENTH fall to the default and are
        // filled.
        switch (this) {
            case WHOLE:
            case HALF:
                return false;
            default:
                return true;
        }
    }

    /**
     * 四分音符中的拍數。Whole=4、Half=2、Quarter=1、Eighth=0.5、Sixteenth=0.25。
     */
    public final double getBeats() {
        return beats;
    }

    @NonNull
    public final String getDisplayName() {
        return displayName;
    }

    /**
     * 加上附點後的拍數（基礎 * 1.5）。
     */
    public final double getDottedBeats() {
        // A dot adds half the base value: a dotted HALF is 2.0 × 1.5 = 3.0 beats and a dotted
        // EIGHTH is 0.75.
        return beats * 1.5;
    }

    /**
     * Whole 無符莖；其餘皆有。
     */
    public final boolean getHasStem() {
        return this != WHOLE;
    }
}
