/*
 * Builds a dismissible upgrade banner entirely in code. It is a rounded, elevated horizontal card
 * holding a star, a title and subtitle column, an accent-colored upgrade button and a close mark.
 * Colors come from the current theme, and sizes are converted from dp to pixels by the display
 * density. The two callbacks are held for the view's lifetime. Upgrade only calls its callback.
 * Dismiss calls its callback and then detaches the view from its parent.
 */
package tw.valvaria.ims.views.paywall;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;

import theme.ThemeColors;
import theme.ThemeManager;

public final class UpgradePromptView extends FrameLayout {
    private final Function0 onDismiss;
    private final Function0 onUpgrade;

    public UpgradePromptView(Context context, Function0 onUpgrade, Function0 onDismiss) {
        super(context);
        this.onUpgrade = onUpgrade;
        this.onDismiss = onDismiss;
        // When the theme holder has no value yet, DEFAULT colors are used so the card can still be
        // built.
        ThemeColors colors = ThemeManager.currentTheme.getValue();
        if (colors == null) {
            colors = ThemeColors.DEFAULT;
        }
        // Dimensions below are given in dp and cast to int after multiplying, which truncates. At
        // density 1.5, for example, 14 dp becomes 21 px and 12 dp becomes 18 px.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout container = new LinearLayout(context);
        // The children are centred vertically so the star, text and buttons line up.
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        int padding12 = (int) (12 * density);
        container.setPadding(padding12, padding12, padding12, padding12);
        GradientDrawable containerBackground = new GradientDrawable();
        containerBackground.setCornerRadius(density * 12.0f);
        containerBackground.setColor(colors.background);
        container.setBackground(containerBackground);
        // The card spans the parent's width minus 16 dp side margins and sits 8 dp above the bottom.
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int horizontal = (int) (16 * density);
        int padding8 = (int) (8 * density);
        containerParams.setMargins(horizontal, 0, horizontal, padding8);
        container.setLayoutParams(containerParams);
        container.setElevation(4.0f * density);
        TextView starView = new TextView(context);
        starView.setText("★");
        starView.setTextSize(20.0f);
        starView.setTextColor(colors.accent);
        starView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(starView);
        LinearLayout textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        // A width of 0 with weight 1 gives the text column all leftover width, which pushes the
        // upgrade and close buttons to the right end.
        LinearLayout.LayoutParams textColumnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        textColumnParams.setMarginStart(padding12);
        textColumn.setLayoutParams(textColumnParams);
        // Strings are looked up by name; built-in text is used when a resource is missing
        int titleId = getResources().getIdentifier("upgrade_prompt_title", "string", context.getPackageName());
        String title = titleId != 0 ? context.getString(titleId) : "Unlock unlimited practice";
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(14.0f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(colors.titleText);
        textColumn.addView(titleView);
        int subtitleId = getResources().getIdentifier("upgrade_prompt_subtitle", "string", context.getPackageName());
        // With no subtitle resource, the subtitle view stays in the layout but shows empty text.
        String subtitle = subtitleId != 0 ? context.getString(subtitleId) : "";
        TextView subtitleView = new TextView(context);
        subtitleView.setText(subtitle);
        subtitleView.setTextSize(12.0f);
        subtitleView.setTextColor(colors.subtitleText);
        textColumn.addView(subtitleView);
        container.addView(textColumn);
        int buttonTextId = getResources().getIdentifier("upgrade_prompt_button", "string", context.getPackageName());
        String buttonText = buttonTextId != 0 ? context.getString(buttonTextId) : "Upgrade";
        TextView upgradeButton = new TextView(context);
        upgradeButton.setText(buttonText);
        upgradeButton.setTextSize(12.0f);
        upgradeButton.setTypeface(Typeface.DEFAULT_BOLD);
        upgradeButton.setTextColor(colors.buttonText);
        int hPadding = (int) (14 * density);
        upgradeButton.setPadding(hPadding, padding8, hPadding, padding8);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setCornerRadius(8.0f * density);
        buttonBackground.setColor(colors.accent);
        upgradeButton.setBackground(buttonBackground);
        // Upgrade leaves the banner in place. Removing it, if wanted, is up to the callback.
        upgradeButton.setOnClickListener(clicked -> onUpgradeClicked(this, clicked));
        container.addView(upgradeButton);
        TextView dismissButton = new TextView(context);
        dismissButton.setText("✕");
        dismissButton.setTextSize(10.0f);
        dismissButton.setTextColor(colors.subtitleText);
        LinearLayout.LayoutParams dismissParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dismissParams.setMarginStart(padding8);
        dismissButton.setLayoutParams(dismissParams);
        dismissButton.setOnClickListener(clicked -> onDismissClicked(this, clicked));
        container.addView(dismissButton);
        addView(container);
    }

    private static final void onUpgradeClicked(UpgradePromptView promptView, View clicked) {
        promptView.onUpgrade.invoke();
    }

    /**
     * The callback runs before removal, so it still sees the banner attached.
     */
    private static final void onDismissClicked(UpgradePromptView promptView, View clicked) {
        promptView.onDismiss.invoke();
        ViewParent parent = promptView.getParent();
        // If the banner was never added, or its parent is not a ViewGroup, only the callback runs
        // and nothing is removed.
        ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (viewGroup != null) {
            viewGroup.removeView(promptView);
        }
    }
}
