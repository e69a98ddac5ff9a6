/*
 * Names the twelve intervals from one semitone to an octave with their abbreviations. It finds the
 * interval between two notes or pitches by their absolute semitone distance. The Companion also
 * offers a fixed easy subset and the full list for building practice pools.
 */
package tw.valvaria.ims.models;

import kotlin.collections.CollectionsKt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

import java.util.List;

/**
 * 用於練習的音程。
 */
public enum Interval {

    MINOR_SECOND(1, "m2"),
    MAJOR_SECOND(2, "M2"),
    MINOR_THIRD(3, "m3"),
    MAJOR_THIRD(4, "M3"),
    PERFECT_FOURTH(5, "P4"),
    TRITONE(6, "TT"),
    PERFECT_FIFTH(7, "P5"),
    MINOR_SIXTH(8, "m6"),
    MAJOR_SIXTH(9, "M6"),
    MINOR_SEVENTH(10, "m7"),
    MAJOR_SEVENTH(11, "M7"),
    PERFECT_OCTAVE(12, "P8");

    private static final EnumEntries<Interval> ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion();
    private final int semitones;
    private final String abbreviation;

    Interval(int semitones, String abbreviation) {
        this.semitones = semitones;
        this.abbreviation = abbreviation;
    }

    public static EnumEntries<Interval> getEntries() {
        return ENTRIES;
    }

    /**
     * 簡寫（例：「m2」、「M3」、「P5」）。
     */
    @NonNull
    public final String getAbbreviation() {
        return abbreviation;
    }

    /**
     * 此音程涵蓋的半音數。
     */
    public final int getSemitones() {
        return semitones;
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * 初級音程：小二度、大二度、小三度、大三度、純四度、純五度。
         */
        @NonNull
        public final List<Interval> getEasyIntervals() {
            // Builds a new list on each call. It holds six intervals and leaves out the tritone,
            // the sixths, the sevenths and the octave.
            return CollectionsKt.listOf(new Interval[]{
                    MINOR_SECOND, MAJOR_SECOND, MINOR_THIRD, MAJOR_THIRD, PERFECT_FOURTH, PERFECT_FIFTH
            });
        }

        /**
         * 所有 12 個音程。
         */
        @NonNull
        public final List<Interval> getAllIntervals() {
            return CollectionsKt.toList(Interval.getEntries());
        }

        /**
         * 兩個音符之間的音程；若不在 1…12 半音內則為 null。
         */
        @Nullable
        public final Interval between(@NonNull MusicNote note1, @NonNull MusicNote note2) {
            return between(note1.getPitch(), note2.getPitch());
        }

        @Nullable
        public final Interval between(int pitch1, int pitch2) {
            // Argument order does not matter because the difference is made absolute: pitches 60
            // and 67 in either order give 7, which is PERFECT_FIFTH.
            int semitones = Math.abs(pitch2 - pitch1);
            // Equal pitches give 0 and return null. A gap above 12, such as 60 to 74, also returns
            // null, so compound intervals are never reported.
            if (semitones <= 0 || semitones > 12) return null;
            for (Interval i : Interval.getEntries()) {
                if (i.getSemitones() == semitones) return i;
            }
            return null;
        }
    }
}
