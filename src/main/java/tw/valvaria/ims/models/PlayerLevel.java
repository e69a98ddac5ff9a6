/*
 * Groups numeric player levels into seven named ranks. Each rank has a display string resource, a
 * symbol name and a flag for fixed badge colors. forLevel, through the Companion, picks the rank
 * with range checks on the level number.
 */
package tw.valvaria.ims.models;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

import tw.valvaria.ims.R;

/**
 * 七個玩家等級（L1–5 BEGINNER、L6–10 APPRENTICE、L11–20 PLAYER、…）。
 */
public enum PlayerLevel {

    /**
     * Declaration order runs from lowest to highest rank, the same order in which forLevel assigns
     * them.
     */
    BEGINNER,
    APPRENTICE,
    PLAYER,
    MUSICIAN,
    PERFORMER,
    MAESTRO,
    VIRTUOSO;

    private static final EnumEntries<PlayerLevel> ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion();

    public static EnumEntries<PlayerLevel> getEntries() {
        return ENTRIES;
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * 第 N 級對應的等級。1 起算。
         */
        @NonNull
        public final PlayerLevel forLevel(int level) {
            // Bounds are inclusive at the bottom and exclusive at the top: level 5 is BEGINNER, 6
            // is APPRENTICE, 20 is PLAYER, 21 is MUSICIAN, 50 is MAESTRO, and 51 or more reaches
            // VIRTUOSO through the final return.
            if (level >= 1 && level < 6) return PlayerLevel.BEGINNER;
            if (level >= 6 && level < 11) return PlayerLevel.APPRENTICE;
            if (level >= 11 && level < 21) return PlayerLevel.PLAYER;
            if (level >= 21 && level < 31) return PlayerLevel.MUSICIAN;
            if (level >= 31 && level < 41) return PlayerLevel.PERFORMER;
            if (level >= 41 && level < 51) return PlayerLevel.MAESTRO;
            return PlayerLevel.VIRTUOSO;
        }
    }

    /**
     * UI 用的本機化的顯示名稱。
     */
    public final int getDisplayNameRes() {
        // Each rank maps to its own string resource. A constant added without a case here reaches
        // the throwing default.
        switch (this) {
            case BEGINNER:
                return R.string.player_beginner;
            case APPRENTICE:
                return R.string.player_apprentice;
            case PLAYER:
                return R.string.player_player;
            case MUSICIAN:
                return R.string.player_musician;
            case PERFORMER:
                return R.string.player_performer;
            case MAESTRO:
                return R.string.player_maestro;
            case VIRTUOSO:
                return R.string.player_virtuoso;
            default:
                throw new RuntimeException();
        }
    }

    /**
    * 每個等級對應的 SF Symbol 名稱。
    */
    @NonNull
    public final String getSfSymbol() {
        // Returns plain name strings rather than resource IDs, unlike getDisplayNameRes.
        switch (this) {
            case BEGINNER:
                return "music.note";
            case APPRENTICE:
                return "music.note.list";
            case PLAYER:
                return "music.quarternote.3";
            case MUSICIAN:
                return "pianokeys";
            case PERFORMER:
                return "music.mic";
            case MAESTRO:
                return "crown.fill";
            case VIRTUOSO:
                return "star.fill";
            default:
                throw new RuntimeException();
        }
    }

    /**
     * true 表示此等級的徽章使用固定色彩。
     * 前三個等級（BEGINNER／APPRENTICE／PLAYER）為 false；後四個等級（MUSICIAN 以上）為 true。
     */
    public final boolean getUsesFixedColors() {
        switch (this) {
            case BEGINNER:
            case APPRENTICE:
            case PLAYER:
                return false;
            case MUSICIAN:
            case PERFORMER:
            case MAESTRO:
            case VIRTUOSO:
                return true;
            default:
                throw new RuntimeException();
        }
    }

    @NonNull
    public static PlayerLevel forLevel(int level) {
        return Companion.forLevel(level);
    }
}
