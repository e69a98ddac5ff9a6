/*
 * Turns a practice streak length in days into one of five flame tiers, each with a raw number from
 * 0 to 4 and the string, drawable and color resources used to draw it. Companion.forDays holds the
 * thresholds, and the static forDays delegates to it.
 */
package tw.valvaria.ims.models;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

import tw.valvaria.ims.R;

/**
 * 動態連續火焰等級。
 *
 * 天數遞增層：
 *   0          → 無火焰
 *   1–6        → 火花
 *   7–29       → 穩定燃燒
 *   30–89      → 烈焰
 *   90+        → 永恆
 */
public enum FlameLevel {

    NONE(0),
    SPARK(1),
    STEADY(2),
    BLAZING(3),
    ETERNAL(4);

    private static final EnumEntries<FlameLevel> ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion();
    private final int raw;

    FlameLevel(int raw) {
        this.raw = raw;
    }

    public static EnumEntries<FlameLevel> getEntries() {
        return ENTRIES;
    }

    /**
     * 顯示名稱的字串資源 ID；NONE 為 0。
     */
    public final int getDisplayNameRes() {
        switch (this) {
            // NONE returns 0 in place of a string resource, so a caller has to check for it before
            // looking up text.
            case NONE:    return 0;
            case SPARK:   return R.string.flame_spark;
            case STEADY:  return R.string.flame_steady;
            case BLAZING: return R.string.flame_blazing;
            case ETERNAL: return R.string.flame_eternal;
            default:      throw new RuntimeException();
        }
    }

    /**
     * 對應火焰等級的 drawable 資源 ID。
     */
    public final int getIconRes() {
        // Only NONE gets its own icon; the four lit tiers share one drawable and are told apart by
        // getColorRes.
        switch (this) {
            case NONE:    return R.drawable.ic_flame_off;
            case SPARK:
            case STEADY:
            case BLAZING:
            case ETERNAL: return R.drawable.ic_flame;
            default:      throw new RuntimeException();
        }
    }

    /**
     * 對應火焰色彩的顏色資源 ID。
     */
    public final int getColorRes() {
        switch (this) {
            case NONE:    return android.R.color.darker_gray;
            case SPARK:   return R.color.flame_spark_orange;
            case STEADY:  return R.color.flame_steady_red;
            case BLAZING: return R.color.flame_blazing_golden;
            case ETERNAL: return R.color.flame_eternal_purple;
            default:      throw new RuntimeException();
        }
    }

    /**
     * 原始數值。
     */
    public final int getRaw() {
        return raw;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * 由連續天數產生火焰等級。
         */
        @NonNull
        public final FlameLevel forDays(int days) {
            // The checks run in ascending order, so each lower bound is inclusive and each upper
            // bound exclusive: 6 days gives SPARK, 7 and 29 give STEADY, 30 gives BLAZING, and 90
            // or more falls through to ETERNAL.
            if (days == 0) return FlameLevel.NONE;
            if (days >= 1 && days < 7) return FlameLevel.SPARK;
            if (days >= 7 && days < 30) return FlameLevel.STEADY;
            if (days >= 30 && days < 90) return FlameLevel.BLAZING;
            return FlameLevel.ETERNAL;
        }
    }

    @NonNull
    public static FlameLevel forDays(int days) {
        return Companion.forDays(days);
    }
}
