/*
 * Holds the seven natural note letters, each with its semitone offset from C, its diatonic index
 * from 0 to 6 and its solfège syllable. It also maps a semitone offset back to a letter.
 */
package tw.valvaria.ims.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

/**
 * 音名。
 */
public enum NoteName {

    /**
     * The semitone offsets skip 1, 3, 6, 8 and 10, the black-key positions, while diatonicIndex
     * rises by one per letter.
     */
    C(0, "C", 0, "Do"),
    D(2, "D", 1, "Re"),
    E(4, "E", 2, "Mi"),
    F(5, "F", 3, "Fa"),
    G(7, "G", 4, "Sol"),
    A(9, "A", 5, "La"),
    B(11, "B", 6, "Si");

    private static final EnumEntries<NoteName> ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion();
    private final int semitone;
    private final String letter;
    private final int diatonicIndex;
    private final String solfegeName;

    NoteName(int semitone, String letter, int diatonicIndex, String solfegeName) {
        this.semitone = semitone;
        this.letter = letter;
        this.diatonicIndex = diatonicIndex;
        this.solfegeName = solfegeName;
    }

    public static EnumEntries<NoteName> getEntries() {
        return ENTRIES;
    }

    /**
     * 從 C 算起的半音數。
     */
    public final int getSemitone() {
        return semitone;
    }

    /**
     * 音名字母。
     */
    @NonNull
    public final String getLetter() {
        return letter;
    }

    /**
     * 順階索引 0..6（C=0, D=1, … B=6）。
     */
    public final int getDiatonicIndex() {
        return diatonicIndex;
    }

    /**
     * 唱名（Do Re Mi）。
     */
    @NonNull
    public final String getSolfegeName() {
        return solfegeName;
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * 從半音數產生音名。回傳 null 表示沒有對應的音名。
         */
        @Nullable
        public final NoteName fromSemitone(int semitone) {
            // Only the seven natural offsets match. The value 1, the value 12 and anything outside
            // 0 to 11 return null, so a MIDI pitch such as 60 gives null unless first reduced
            // modulo 12 to 0.
            for (NoteName n : NoteName.getEntries()) {
                if (n.getSemitone() == semitone) return n;
            }
            return null;
        }
    }

    @Nullable
    public static NoteName fromSemitone(int semitone) {
        return Companion.fromSemitone(semitone);
    }
}
