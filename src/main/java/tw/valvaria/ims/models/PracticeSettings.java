/*
 * Reads and writes the user's practice preferences in one private SharedPreferences file, and each
 * getter supplies its own default when a key is missing. getInstance hands out one shared instance
 * bound to the application context, so every caller works on the same file. Setters save with
 * apply, which updates the in-memory values at once and writes to disk in the background. The
 * stored clef, sharps flag and note range together pick the question pool from the note database.
 */
package tw.valvaria.ims.models;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import kotlin.ranges.IntRange;

import java.util.List;

/**
 * 持久化練習設定，存於 SharedPreferences。
 */
public final class PracticeSettings {

    // ------------------------------------------------------------------
    // 鍵名
    // ------------------------------------------------------------------
    private static final String KEY_CLEF_TYPE = "clefType";
    private static final String KEY_INCLUDE_SHARPS = "includeSharps";
    private static final String KEY_SOUND_FEEDBACK = "soundFeedback";
    private static final String KEY_NOTE_RANGE_LOW = "noteRangeLow";
    private static final String KEY_NOTE_RANGE_HIGH = "noteRangeHigh";
    private static final String KEY_SELECTED_THEME = "selectedTheme";
    private static final String KEY_DAILY_REMINDER = "dailyReminderEnabled";
    private static final String KEY_FLAME_REMINDER = "flameReminderEnabled";
    private static final String KEY_NOTE_NAMING = "noteNaming";
    private static final String KEY_DAILY_GOAL = "practice_dailyGoal";
    private static final String KEY_TOTAL_LIFETIME_CORRECT = "totalLifetimeCorrect";
    private static final String KEY_HAS_COMPLETED_ONBOARDING = "hasCompletedOnboarding";

    private static final String PREFS_NAME = "ims_practice_settings";

    /**
     * The field is volatile so the unsynchronized first read in getInstance sees a fully built
     * instance published by another thread.
     */
    private static volatile PracticeSettings instance;
    public static final Companion Companion = new Companion();

    private final SharedPreferences prefs;
    private final Context context;

    private PracticeSettings(@NonNull Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static final class Companion {

        private Companion() {
        }

        @NonNull
        public final PracticeSettings getInstance(@NonNull Context context) {
            PracticeSettings settings = instance;
            // The cached instance is reused only when it was built from this same application
            // context object. The second check inside the lock stops two threads that both saw
            // null from each creating one.
            if (settings == null || settings.context != context.getApplicationContext()) {
                synchronized (this) {
                    settings = instance;
                    if (settings == null || settings.context != context.getApplicationContext()) {
                        // The application context is kept so the singleton holds no Activity; one
                        // instance per application.
                        settings = new PracticeSettings(context.getApplicationContext());
                        instance = settings;
                    }
                }
            }
            return settings;
        }
    }

    @NonNull
    public static PracticeSettings getInstance(@NonNull Context context) {
        return Companion.getInstance(context);
    }

    // ------------------------------------------------------------------
    // 屬性
    // ------------------------------------------------------------------

    @NonNull
    public final ClefType getClefType() {
        // A missing key yields null, which fromString turns into TREBLE, so a fresh install starts
        // on the treble clef.
        return ClefType.Companion.fromString(prefs.getString(KEY_CLEF_TYPE, null));
    }

    public final void setClefType(@NonNull ClefType value) {
        // Stores the enum name, the form that fromString reads back ignoring case.
        prefs.edit().putString(KEY_CLEF_TYPE, value.name()).apply();
    }

    public final boolean getIncludeSharps() {
        return prefs.getBoolean(KEY_INCLUDE_SHARPS, false);
    }

    public final void setIncludeSharps(boolean value) {
        prefs.edit().putBoolean(KEY_INCLUDE_SHARPS, value).apply();
    }

    public final boolean getSoundFeedback() {
        // Sound feedback is the only boolean here that defaults to true.
        return prefs.getBoolean(KEY_SOUND_FEEDBACK, true);
    }

    public final void setSoundFeedback(boolean value) {
        prefs.edit().putBoolean(KEY_SOUND_FEEDBACK, value).apply();
    }

    /**
     * 儲存的可玩音符範圍（下界 MIDI 音高）。
     * 若無有效儲存值則回傳預設值 48（C3）。
     */
    public final int getNoteRangeLow() {
        // Here 0 marks a missing key. A missing key, a stored 0 or a negative value all return 48,
        // so pitch 0 cannot be kept as the low bound.
        int value = prefs.getInt(KEY_NOTE_RANGE_LOW, 0);
        return (value > 0) ? value : 48;
    }

    public final void setNoteRangeLow(int value) {
        prefs.edit().putInt(KEY_NOTE_RANGE_LOW, value).apply();
    }

    /**
     * 儲存的可玩音符範圍（上界 MIDI 音高）。
     * 若無有效儲存值則回傳預設值 79（G5）。
     */
    public final int getNoteRangeHigh() {
        // Same rule as the low bound, with 79 as the fallback.
        int value = prefs.getInt(KEY_NOTE_RANGE_HIGH, 0);
        return (value > 0) ? value : 79;
    }

    public final void setNoteRangeHigh(int value) {
        prefs.edit().putInt(KEY_NOTE_RANGE_HIGH, value).apply();
    }

    public final boolean getDailyReminderEnabled() {
        return prefs.getBoolean(KEY_DAILY_REMINDER, false);
    }

    public final void setDailyReminderEnabled(boolean value) {
        prefs.edit().putBoolean(KEY_DAILY_REMINDER, value).apply();
    }

    /**
     * 連火提醒開關。
     *
     * @return 若使用者啟用連火提醒則為 true（預設 false）
     */
    public final boolean getFlameReminderEnabled() {
        return prefs.getBoolean(KEY_FLAME_REMINDER, false);
    }

    /**
     * @param value true 啟用連火提醒；false 停用它
     */
    public final void setFlameReminderEnabled(boolean value) {
        prefs.edit().putBoolean(KEY_FLAME_REMINDER, value).apply();
    }

    /**
     * 由儲存的上下界組成的音符範圍。
     */
    @NonNull
    public final IntRange getNoteRange() {
        // Both ends are inclusive, so the defaults 48 and 79 cover 32 pitches.
        return new IntRange(getNoteRangeLow(), getNoteRangeHigh());
    }

    /**
     * 目前出題池（{@link NoteDatabase#notes} 的結果）。
     */
    @NonNull
    public final List<MusicNote> currentNotePool() {
        // Reads the three settings on each call and passes them to NoteDatabase.notes, so a
        // changed clef, sharps flag or range takes effect at the next call.
        return NoteDatabase.INSTANCE.notes(getClefType(), getIncludeSharps(), getNoteRange());
    }

    /**
     * 音名稱呼風格，預設 "letter"。
     */
    @NonNull
    public final String getNoteNaming() {
        String value = prefs.getString(KEY_NOTE_NAMING, "letter");
        // The null check keeps the return value non-null even if getString yields null.
        return value != null ? value : "letter";
    }

    public final void setNoteNaming(@NonNull String value) {
        prefs.edit().putString(KEY_NOTE_NAMING, value).apply();
    }

    /**
     * 每日目標（題數）。未儲存時為 20。
     */
    public final int getDailyGoal() {
        // contains tells a stored 0 from a missing key. So, unlike the note range, a saved goal of
        // 0 comes back as 0, and only a missing key yields 20.
        return prefs.contains(KEY_DAILY_GOAL)
                ? prefs.getInt(KEY_DAILY_GOAL, 0) : 20;
    }

    public final void setDailyGoal(int value) {
        prefs.edit().putInt(KEY_DAILY_GOAL, value).apply();
    }

    @NonNull
    public final String getSelectedTheme() {
        String value = prefs.getString(KEY_SELECTED_THEME, "light");
        return value != null ? value : "light";
    }

    public final void setSelectedTheme(@NonNull String value) {
        prefs.edit().putString(KEY_SELECTED_THEME, value).apply();
    }

    /**
     * 累計答對題數。
     */
    public final int getTotalLifetimeCorrect() {
        return prefs.getInt(KEY_TOTAL_LIFETIME_CORRECT, 0);
    }

    public final void setTotalLifetimeCorrect(int value) {
        // Replaces the stored count; nothing in this class adds to it.
        prefs.edit().putInt(KEY_TOTAL_LIFETIME_CORRECT, value).apply();
    }

    /**
     * 已完成首次啟動引導流程。
     */
    public final boolean getHasCompletedOnboarding() {
        return prefs.getBoolean(KEY_HAS_COMPLETED_ONBOARDING, false);
    }

    public final void setHasCompletedOnboarding(boolean value) {
        prefs.edit().putBoolean(KEY_HAS_COMPLETED_ONBOARDING, value).apply();
    }

    /**
     * 新用戶模式：尚未累計 50 題答對。
     */
    public final boolean isNewUser() {
        // A user counts as new up to 49 correct answers; the 50th makes this false.
        return getTotalLifetimeCorrect() < 50;
    }

    // ------------------------------------------------------------------
    // 重置
    // ------------------------------------------------------------------

    /**
     * 將設定重置為預設值（每日目標回到 20），並清除累計答對與引導完成狀態。
     */
    public final void resetToDefaults() {
        // Calls each setter in turn, so every key gets its own apply rather than one batched edit.
        setClefType(ClefType.TREBLE);
        setIncludeSharps(false);
        setSoundFeedback(true);
        setNoteRangeLow(48);
        setNoteRangeHigh(79);
        setSelectedTheme("light");
        setDailyReminderEnabled(false);
        setNoteNaming("letter");
        setDailyGoal(20);
        // Clearing the lifetime count also makes isNewUser true again.
        setTotalLifetimeCorrect(0);
        setHasCompletedOnboarding(false);
    }
}
