package tw.valvaria.ims.views.practice;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import listeners.ActionClickListener;
import theming.ThemeColors;
import theming.ThemeManager;
import tw.valvaria.ims.R;
import util.Analytics;

/**
 * Stateless singleton. The private constructor keeps INSTANCE as the only instance.
 */
public final class ChallengeModePrompt {

    public static final ChallengeModePrompt INSTANCE = new ChallengeModePrompt();

    private ChallengeModePrompt() {}

    /**
     * Show a non-blocking Snackbar prompting the user to join Challenge Mode.
     *
     * @param rootView any view in the current hierarchy (used to find Snackbar root)
     */
    public final void show(View rootView) {
        // Falls back to ThemeColors.DEFAULT when no theme is held, so the colour calls below never
        // read from null.
        ThemeColors theme = ThemeManager.themeColors.d();
        if (theme == null) {
            theme = ThemeColors.DEFAULT;
        }

        FirebaseAnalytics analytics = Analytics.get();
        // The event is logged before the prompt is built, so it counts every call to show.
        analytics.a(null, "challenge_mode_prompted");

        android.content.Context context = rootView.getContext();
        String message = context.getString(R.string.challenge_mode_prompt_message);

        X2.i_2 snackbar = X2.i_2.f(rootView, message);
        snackbar.k = 5000;

        String actionLabel = context.getString(R.string.challenge_mode_prompt_action);
        View.OnClickListener onClick = it -> onChallengeAccepted(rootView, it);

        // Action button setup: shown only when there is a label
        X2.f_2 snackbarView = snackbar.i;
        Button actionView = ((SnackbarContentLayout) snackbarView.getChildAt(0)).getActionView();
        // TextUtils.isEmpty is also true for null. A missing label hides the action button and
        // clears its listener.
        if (!TextUtils.isEmpty(actionLabel)) {
            snackbar.B = true;
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(actionLabel);
            actionView.setOnClickListener(new ActionClickListener(2, snackbar, onClick));
        } else {
            actionView.setVisibility(View.GONE);
            actionView.setOnClickListener(null);
            snackbar.B = false;
        }

        snackbarView.setBackgroundTintList(
                ColorStateList.valueOf(theme.primary)
        );
        TextView tvMessage = ((SnackbarContentLayout) snackbarView.getChildAt(0)).getMessageView();
        tvMessage.setTextColor(theme.background);
        ((SnackbarContentLayout) snackbarView.getChildAt(0)).getActionView().setTextColor(theme.background);

        snackbar.g();
    }

    /**
     * The accepted event is logged before navigation is tried, so it is recorded even when
     * navigation throws.
     */
    private static final void onChallengeAccepted(View rootView, View it) {
        FirebaseAnalytics analytics = Analytics.get();
        analytics.a(null, "challenge_mode_accepted");
        try {
            a.a_2.l(rootView).j(R.id.navigation_challenge, null, null);
        } catch (Exception ignored) {
        }
    }
}
