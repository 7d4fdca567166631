/*
 * Layout-change listener that switches a screen between compact and regular sizing as its height
 * changes. It ignores zero heights and unchanged heights. Otherwise it compares the new height
 * with activity.dp(580) and applies compact or regular padding, text sizes, heights and margins to
 * the title, subtitle and detail texts and to both buttons.
 */
package app.pairing.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbetix.pairing.MainActivity;

public final class ResponsiveLayoutListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;
    public final Button primaryButton;
    public final LinearLayout container;
    public final TextView titleText;
    /**
     * Despite its name, these params end up on primaryButton. The container itself only has its
     * padding changed.
     */
    public final LinearLayout.LayoutParams containerParams;
    public final TextView subtitleText;
    public final TextView detailText;
    public final LinearLayout.LayoutParams buttonParams;
    public final Button secondaryButton;

    public ResponsiveLayoutListener(MainActivity activity, LinearLayout container, TextView titleText, TextView subtitleText, TextView detailText, LinearLayout.LayoutParams params, Button primaryButton, LinearLayout.LayoutParams buttonParams, Button secondaryButton) {
        this.activity = activity;
        this.container = container;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.detailText = detailText;
        this.containerParams = params;
        this.primaryButton = primaryButton;
        this.buttonParams = buttonParams;
        this.secondaryButton = secondaryButton;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        MainActivity activity = this.activity;
        int newHeight = bottom - top;
        int oldHeight = oldBottom - oldTop;
        // Only a real height change does any work. Width-only changes and repeat passes at the
        // same height, including the relayout that setLayoutParams requests below, return at once.
        if (newHeight <= 0 || newHeight == oldHeight) {
            return;
        }
        // Compact applies when the new height is strictly below activity.dp(580). Equal or larger
        // heights use the regular values.
        boolean compact = newHeight < activity.dp(580);
        container.setPadding(activity.dp(22), activity.dp(compact ? 8 : 16), activity.dp(22), activity.dp(10));
        float titleSize = compact ? 20.0f : 23.0f;
        titleText.setTextSize(titleSize);
        // The title's params are changed in place. No setLayoutParams call follows for the title.
        ViewGroup.LayoutParams p = titleText.getLayoutParams();
        p.height = activity.dp(compact ? 30 : 38);
        float subtitleSize = compact ? 21.0f : 25.0f;
        subtitleText.setTextSize(subtitleSize);
        subtitleText.setPadding(0, activity.dp(compact ? 6 : 14), 0, activity.dp(6));
        float detailSize = compact ? 12.0f : 14.0f;
        detailText.setTextSize(detailSize);
        detailText.setPadding(activity.dp(16), activity.dp(compact ? 8 : 12), activity.dp(16), activity.dp(compact ? 8 : 12));
        containerParams.height = activity.dp(compact ? 48 : 56);
        containerParams.topMargin = activity.dp(compact ? 8 : 12);
        containerParams.bottomMargin = activity.dp(compact ? 8 : 12);
        // Each button's params are set again after they are mutated, so the button relays out with
        // the new height and margins. The secondary button only gets a top margin, and its bottom
        // margin is left unchanged.
        primaryButton.setLayoutParams(containerParams);
        buttonParams.height = activity.dp(compact ? 48 : 56);
        buttonParams.topMargin = activity.dp(compact ? 8 : 12);
        secondaryButton.setLayoutParams(buttonParams);
    }
}
