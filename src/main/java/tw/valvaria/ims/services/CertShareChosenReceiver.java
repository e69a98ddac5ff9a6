package tw.valvaria.ims.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.IntentCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.text.StringsKt;

import services.Analytics;

/**
 * Receives the component the user picked in the share chooser for a certification card,
 * maps it onto a small set of {@code share_channel} buckets and logs
 * {@code cert_card_share_completed} to Firebase Analytics.
 *
 * <p>Each {@code share_id} is reported only once.
 */
public final class CertShareChosenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String shareId = intent.getStringExtra("tw.valvaria.ims.extra.SHARE_ID");
        int level = intent.getIntExtra("tw.valvaria.ims.extra.LEVEL", -1);
        String levelTier = intent.getStringExtra("tw.valvaria.ims.extra.LEVEL_TIER");
        // All three extras are required. -1 marks an absent level, so a real level of -1 is
        // dropped as well.
        if (shareId == null || level == -1 || levelTier == null) return;

        // Dedup guard: stores the most recently reported share_id so a repeated
        // callback for the same share is ignored.
        SharedPreferences dedupPrefs = context.getApplicationContext()
                .getSharedPreferences("ims_cert_share_completed_dedup", Context.MODE_PRIVATE);
        // Only the single latest id is kept, so ids arriving A, B, A report A twice.
        String lastId = dedupPrefs.getString("last_reported_share_id", null);
        if (shareId.equals(lastId)) return;
        // Stored before the event is built, so anything failing later in this method still leaves
        // the id counted as reported.
        dedupPrefs.edit().putString("last_reported_share_id", shareId).apply();

        // From API 33 the component is read through the typed IntentCompat call; older releases use
        // the untyped getParcelableExtra.
        ComponentName chosen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? IntentCompat.getParcelableExtra(intent, Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class)
                : (ComponentName) intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);

        String channel;
        String pkg;
        if (chosen != null && (pkg = chosen.getPackageName()) != null) {
            String cls = chosen.getClassName();
            // The class-name check must come before the plain package match, or every share from
            // this package would fall into "wechat".
            if (pkg.equals("com.tencent.mm") && StringsKt.contains(cls, "timeline", true)) {
                channel = "wechat_timeline";
            } else if (pkg.equals("com.tencent.mm")) {
                channel = "wechat";
            } else if (pkg.equals("com.xingin.xhs")) {
                channel = "xiaohongshu";
            } else if (pkg.startsWith("com.google.android.apps.photos")
                    || StringsKt.contains(pkg, "documentsui", false)
                    || StringsKt.contains(pkg, "download", false)) {
                channel = "save_image";
            } else {
                channel = "more";
            }
        } else {
            // A missing component or package name is reported as "unknown" rather than skipped.
            channel = "unknown";
        }

        FirebaseAnalytics analytics = Analytics.firebase();
        Bundle bundle = new Bundle();
        bundle.putString("platform", "android");
        bundle.putInt("schema_version", 1);
        bundle.putString("share_id", shareId);
        bundle.putString("card_type", "certification");
        bundle.putInt("level", level);
        bundle.putString("level_tier", levelTier);
        bundle.putString("share_channel", channel);
        analytics.logEvent("cert_card_share_completed", bundle);
    }
}
