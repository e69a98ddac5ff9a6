/*
 * Runs once when the app process starts. It sets up the startup helper, the Mobile Ads SDK and the
 * theme. It then reads the saved practice settings to tag analytics with the clef and theme, and
 * reschedules the daily reminder if that is on. Last, it checks the practice streak, initializes
 * billing and flushes pending progress.
 */
package tw.valvaria.ims;

import ads.AdInitListener;

import android.app.Application;

import effects.CelebrationLauncher;

import com.google.android.gms.ads.MobileAds;

import managers.ReminderScheduler;

import services.Analytics;
import services.BillingManager;
import services.PracticeRecordRepository;
import services.ProgressStore;

import startup.StartupHelper;

import tw.valvaria.ims.models.ClefType;
import tw.valvaria.ims.models.PracticeSettings;

import theme.ThemeManager;

/**
 * 應用程式初始化。
 */
public class ImsApplication extends Application {

    @Override
    public final void onCreate() {
        // The Application base class must finish its own onCreate before any of this work starts.
        super.onCreate();
        StartupHelper.init(this);
        MobileAds.initialize(this, new AdInitListener());
        ThemeManager.apply(this);

        // 將目前的譜號與主題設為 Analytics 使用者屬性
        PracticeSettings settings = PracticeSettings.Companion.getInstance(this);
        ClefType clefType = settings.getClefType();
        String selectedTheme = settings.getSelectedTheme();
        // Sends the enum constant name, such as TREBLE or MIXED.
        Analytics.firebase().setUserProperty("preferred_clef", clefType.name());
        Analytics.firebase().setUserProperty("preferred_theme", selectedTheme);

        // 若使用者已啟用每日提醒，重新排程
        if (settings.getDailyReminderEnabled()) {
            ReminderScheduler.scheduleDaily(this);
        }

        // 連續紀錄達 7 天以上時啟動慶祝
        PracticeRecordRepository repo = PracticeRecordRepository.Companion.getInstance(this);
        // The check runs on every process start, so a streak of seven days or more launches the
        // celebration each time the app starts.
        if (repo.getCurrentStreak() >= 7) {
            CelebrationLauncher.launch(this);
        }

        BillingManager.INSTANCE.init(this);

        // 寫出 ProgressStore 尚未儲存的變更
        ProgressStore.Companion.getInstance(this).flush();
    }
}
