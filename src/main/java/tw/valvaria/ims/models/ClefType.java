/*
 * Describes each clef by its localization keys, a default MIDI pitch range and a reference pitch,
 * and turns a stored name back into a constant. MIXED spans both other ranges and uses displayClef
 * to send each note to TREBLE or BASS by pitch. The static fromString and Companion.fromString
 * share one lookup, with TREBLE as the fallback.
 */
package tw.valvaria.ims.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

import kotlin.ranges.IntRange;

/**
 * 譜號型別。
 */
public enum ClefType {

    /**
     * 高音譜號（Treble，High Note）
     */
    TREBLE("clef_treble", "clef_treble_description", new IntRange(60, 84), 71),

    /**
     * 低音譜號（Bass，Low Note）
     */
    BASS("clef_bass", "clef_bass_description", new IntRange(36, 60), 50),

    /**
     * 混合譜號（Mixed）
     */
    MIXED("clef_mixed", "clef_mixed_description", new IntRange(36, 84), 71);

    /**
     * Pitch 60 is the split point that displayClef uses for MIXED. The TREBLE and BASS default
     * ranges both include it, because an IntRange is inclusive at each end.
     */
    private static final int MIDDLE_C = 60;
    private static final EnumEntries<ClefType> ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion();

    private final String displayNameKey;
    private final String descriptionKey;
    private final IntRange defaultRange;
    private final int referencePitch;

    ClefType(String displayNameKey, String descriptionKey, IntRange defaultRange, int referencePitch) {
        this.displayNameKey = displayNameKey;
        this.descriptionKey = descriptionKey;
        this.defaultRange = defaultRange;
        this.referencePitch = referencePitch;
    }

    public static EnumEntries<ClefType> getEntries() {
        return ENTRIES;
    }

    /** Kotlin callers' form of Companion.fromString. */
    @NonNull
    public static ClefType fromString(@Nullable String name) {
        return Companion.fromString(name);
    }

    /**
     * 給定一個音符，回傳該音符應該顯示的譜號。
     * 混合譜號會依音高分派 C4（MIDI 60）：TREBLE 處理較高音，BASS 處理較低音。
     */
    @NonNull
    public final ClefType displayClef(@NonNull MusicNote note) {
        switch (this) {
            case MIXED:
                // For MIXED, a note at pitch 60 goes to TREBLE and one at 59 goes to BASS; TREBLE
                // and BASS return themselves whatever the pitch.
                return (note.getPitch() >= MIDDLE_C) ? TREBLE : BASS;
            case TREBLE:
            case BASS:
            default:
                return this;
        }
    }

    @NonNull
    public final IntRange getDefaultRange() {
        return defaultRange;
    }

    /**
     * 譜號本地化描述鍵。
     */
    @NonNull
    public final String getDescriptionKey() {
        return descriptionKey;
    }

    @NonNull
    public final String getDisplayNameKey() {
        return displayNameKey;
    }

    /**
     * 此譜號的參考音高（MIDI 音符號）。
     */
    public final int getReferencePitch() {
        return referencePitch;
    }

    // ------------------------------------------------------------------
    // Companion — 用於字串復原
    // ------------------------------------------------------------------

    public static final class Companion {

        private Companion() {}

        /**
         * 由儲存的字串名稱復原 ClefType。
         * 無法識別的值回傳 TREBLE 作為安全預設值。
         */
        @NonNull
        public final ClefType fromString(@Nullable String name) {
            for (ClefType ct : values()) {
                // Matching ignores case, so "bass" and "Bass" both give BASS; a null name matches
                // nothing and falls through to TREBLE.
                if (ct.name().equalsIgnoreCase(name)) return ct;
            }
            return TREBLE;
        }
    }
}
