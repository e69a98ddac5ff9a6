/*
 * Shows a themed Snackbar that invites the user into Challenge Mode and sends a tap on its action
 * to the challenge navigation destination. show reads the current theme, falling back to the
 * default, and logs a prompt event. It then builds the Snackbar with a message and an action,
 * recolours its background, message and action text, and displays it. The action listener calls
 * onChallengeAccepted, which logs an acceptance event and navigates. The class holds no state and
 * is reached through the single INSTANCE.
 */
package tw.valvaria.ims.views.practice;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import services.Analytics;
import theme.ThemeColors;
import theme.ThemeManager;
import tw.valvaria.ims.R;

public final class ChallengeModePrompt {

    public static final ChallengeModePrompt INSTANCE = new ChallengeModePrompt();

    private ChallengeModePrompt() {}

    /**
     * Show a non-blocking Snackbar prompting the user to join Challenge Mode.
     *
     * @param rootView any view in the current hierarchy (used to find Snackbar root)
     */
    public final void show(View rootView) {
        ThemeColors theme = ThemeManager.currentTheme.getValue();
        if (theme == null) {
            theme = ThemeColors.DEFAULT;
        }

        FirebaseAnalytics analytics = Analytics.firebase();
        analytics.logEvent("challenge_mode_prompted", null);

        android.content.Context context = rootView.getContext();
        String message = context.getString(R.string.challenge_mode_prompt_message);

        Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT);
        // Overrides the LENGTH_SHORT passed to make, so the Snackbar stays on screen for 5000 ms.
        snackbar.setDuration(5000);

        String actionLabel = context.getString(R.string.challenge_mode_prompt_action);
        View.OnClickListener onClick = it -> onChallengeAccepted(rootView, it);

        // Action button setup: shown only when there is a label
        ViewGroup snackbarView = (ViewGroup) snackbar.getView();
        snackbar.setAction(actionLabel, onClick);

        snackbarView.setBackgroundTintList(
                ColorStateList.valueOf(theme.primary)
        );
        // Assumes the first child of the Snackbar view is a SnackbarContentLayout; a child of any
        // other type makes this cast throw.
        TextView tvMessage = ((SnackbarContentLayout) snackbarView.getChildAt(0)).getMessageView();
        tvMessage.setTextColor(theme.background);
        ((SnackbarContentLayout) snackbarView.getChildAt(0)).getActionView().setTextColor(theme.background);

        snackbar.show();
    }

    private static final void onChallengeAccepted(View rootView, View it) {
        FirebaseAnalytics analytics = Analytics.firebase();
        analytics.logEvent("challenge_mode_accepted", null);
        // The acceptance event is logged before navigating, so it is recorded even when no
        // NavController is found or navigation throws; in that case the exception is dropped and
        // the user stays on the current screen.
        try {
            Navigation.findNavController(rootView).navigate(R.id.navigation_challenge, null, null);
        } catch (Exception ignored) {
        }
    }
}
