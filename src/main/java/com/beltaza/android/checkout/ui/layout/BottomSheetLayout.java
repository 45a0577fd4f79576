/*
 * Presents embedded checkout as a Material bottom sheet dialog with a header slot, a content slot
 * and a loading overlay. The caller's two layouts are inflated into fixed containers, and the
 * sheet is sized to a clamped share of screen height. Back presses first dismiss the keyboard and
 * only close the sheet when closing is allowed. show() expands the sheet and reapplies the close
 * rules each time it is shown.
 */
package com.beltaza.android.checkout.ui.layout;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.beltaza.android.checkout.R;
import com.beltaza.android.utils.I18nUtils;
import com.beltaza.android.utils.BeltaZaLogger;
import com.beltaza.android.utils.PredictiveBackCompat;

/**
 * Bottom sheet layout for embed checkout
 */
public class BottomSheetLayout extends BottomSheetDialog {

    /**
     * The host activity is kept for inflating the caller's header and content layouts.
     */
    ComponentActivity context;
    FrameLayout loadingOverlay;
    /**
     * This stays null if the Material sheet container is not found; setLoadingOverlayVisibility
     * and show check for that case.
     */
    BottomSheetBehavior<FrameLayout> behavior;

    /**
     * Create bottom sheet layout
     * 
     * @param context Activity context
     */
    public BottomSheetLayout(@NonNull ComponentActivity context, int headerLayoutId, int contentLayoutId, int vh) {
        super(context, R.style.BottomSheetDialogTheme);

        this.context = context;

        init(headerLayoutId, contentLayoutId, vh);
    }

    private void init(int headerLayoutId, int contentLayoutId, int vh) {
        // The root is inflated without a parent because setContentView attaches it to the dialog.
        View rootView = LayoutInflater.from(I18nUtils.getGlobalI18nLocalizedContext(this.context)).inflate(R.layout.view_beltaza_bottomsheet_embed_checkout, null, false);
        loadingOverlay = rootView.findViewById(R.id.beltazaLoadingOverlay);
        // Log the root view and whether it contains the loading overlay
        BeltaZaLogger.logger.debug("root=" + rootView + ", hasOverlay=" + (rootView.findViewById(R.id.beltazaLoadingOverlay) != null));

        FrameLayout header = rootView.findViewById(R.id.beltazaHeaderContainer);
        FrameLayout content = rootView.findViewById(R.id.beltazaContentContainer);

        // The header and content are inflated with the activity context, not the localized one,
        // and with their container as parent so their layout params resolve, but not attached,
        // since addView attaches them below.
        View headerView = LayoutInflater.from(this.context).inflate(headerLayoutId, header, false);
        View contentView = LayoutInflater.from(this.context).inflate(contentLayoutId, content, false);

        header.addView(headerView);
        content.addView(contentView);

        // This runs before the design_bottom_sheet lookup, which searches the dialog's window for
        // the Material container that wraps this root.
        setContentView(rootView);

        // Make the default bottom sheet background transparent
        FrameLayout bottomSheet = findViewById(
                com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundColor(Color.TRANSPARENT);
            // Sheet height as a percentage of screen height: vh is clamped to 40-80, scaled to 0.40-0.80
            double heightVh = Math.max(40, Math.min(80, vh));
            // Example: vh = 100 clamps to 80, ratio 0.8, so on a 2000 px tall display the sheet is
            // 1600 px; vh = 20 clamps to 40, giving 800 px.
            double heightRatio = (float) heightVh / 100.0F;
            // System resources give the full display height, not the window's height.
            int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
            int computedHeight = (int) (screenHeight * heightRatio);
            bottomSheet.getLayoutParams().height = computedHeight;
            bottomSheet.requestLayout();

            // Clip content to the outline for rounded corners
            bottomSheet.setClipToOutline(true);

            // The behavior is only obtained when the container exists, and show() uses it to force
            // the expanded state.
            behavior = BottomSheetBehavior.from(bottomSheet);
        }
    }

    /**
     * Show or hide the loading overlay
     * 
     * @param visibility
     */
    public void setLoadingOverlayVisibility(Boolean visibility) {
        // The overlay is only toggled once both views were set up in init; otherwise the call does
        // nothing.
        if (loadingOverlay == null || behavior == null) {
            return;
        }
        loadingOverlay.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Defaults to true; the back handler reads it when back is pressed, so later setAllowClose
     * calls take effect without re-registering.
     */
    private boolean allowClose = true;

    /**
     * If a text editor has focus, hide the IME and clear the focused input so it fully collapses.
     * Returns true if the press was consumed (i.e., we were typing).
     */
    private boolean consumeBackForImeIfTyping() {
        final Window w = getWindow();
        final View focus = w != null ? w.getCurrentFocus() : null;

        // Returning false lets the back press fall through to the close logic.
        if (focus == null) return false;                           // no focused input
        if (!focus.onCheckIsTextEditor()) return false;

        final InputMethodManager imm = (InputMethodManager) focus.getContext()
                .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flags 0 requests a plain hide of the soft keyboard for the focused view's window.
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        // Clear focus so IME fully collapses and future back presses go to the sheet
        focus.clearFocus();

        // A focused text editor consumes this back press
        return true;
    }

    /**
     * Set whether the sheet may be closed by back press, cancel or touch outside
     * 
     * @param shouldAllow
     */
    public void setAllowClose(Boolean shouldAllow) {
        // A null argument is treated as false, so the sheet can then not be closed.
        allowClose = shouldAllow != null && shouldAllow;
        // Touching outside and cancelling are both enabled or disabled together with the
        // back-press rule.
        setCanceledOnTouchOutside(allowClose);
        setCancelable(allowClose);

        PredictiveBackCompat.enable(this);

        // The handler passed here runs the keyboard check first and dismisses only when allowClose
        // holds at the moment of the press.
        PredictiveBackCompat.disable(this, () -> {
            // Step 1: if back press just closed the IME, do nothing else
            if (consumeBackForImeIfTyping()) return;

            // Step 2: otherwise, honor "close" only if allowed
            if (allowClose) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        if (behavior != null) {
            // With skipCollapsed set, dragging the sheet down hides it instead of stopping at a
            // peek height.
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        // The close rules are reapplied on every show, so the cancel flags and back handler are in
        // place even if setAllowClose was never called.
        setAllowClose(allowClose);
        super.show();
    }
}
