/*
 * Lists the two supported exam systems, each with a localization key for its name, and gives the
 * highest grade each one offers.
 */
package tw.valvaria.ims.models;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

/**
 * 支援的考試系統：中央音樂學院與 ABRSM。
 */
public enum ExamSystem {

    CENTRAL_CONSERVATORY("exam_central_conservatory"),
    ABRSM("exam_abrsm");

    private static final EnumEntries<ExamSystem> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NonNull
    private final String displayNameKey;

    ExamSystem(@NonNull String displayNameKey) {
        this.displayNameKey = displayNameKey;
    }

    public static EnumEntries<ExamSystem> getEntries() {
        return ENTRIES;
    }

    @NonNull
    public final String getDisplayNameKey() {
        return displayNameKey;
    }

    /** 該系統的等級天花板。 */
    public final int getMaxGrade() {
        // The first system tops out at grade 10 and the second at grade 8. A constant added later
        // needs a case here, or this call reaches the throwing default.
        switch (this) {
            case CENTRAL_CONSERVATORY:
                return 10;
            case ABRSM:
                return 8;  // ABRSM 1–8
            default:
                throw new RuntimeException();
        }
    }
}
