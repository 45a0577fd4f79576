/*
 * Turns a vertical LinearLayout into a section with a header row and a content area that can be
 * shown or hidden. Children are assigned by a per-child role attribute, with child order as the
 * fallback. The attributes are read at construction, the roles are resolved after inflation, and
 * the initial state is then applied without animation. Later changes may animate the content's
 * height, with one ValueAnimator at a time in the animator field.
 */
package com.beltaza.android.checkout.ui.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.beltaza.android.checkout.R;

/** 
 * A vertical container exposing a collapsible content area. 
 *     
 * XML attributes (declare-styleable name="CollapseLayout"):     
 *   - expanded (boolean)    
 *   - toggleOnHeaderClick (boolean)    
 *   - duration (integer ms)    
 *    
 * Children role via layout_collapseRole on each direct child: 
 *   layout_collapseRole="header"   -> header row 
 *   layout_collapseRole="content"  -> expandable content  
 */
public class CollapseLayout extends LinearLayout {

    // layout_collapseRole values
    private static final int ROLE_NONE = 0;
    /**
     * These values must match the integers that layout_collapseRole takes in XML.
     */
    private static final int ROLE_HEADER = 1;
    private static final int ROLE_CONTENT = 2;

    private View headerView;
    private View contentView;

    /**
     * Set during init and applied in onFinishInflate, once the children exist.
     */
    private boolean expanded = false;
    private boolean toggleOnHeaderClick = true;
    private int durationMs = 200;

    private ValueAnimator animator; // null when not animating

    /**
     * Only one callback is held; setOnToggleCallback replaces it.
     */
    private OnToggleCallback onToggleCallback;

    public CollapseLayout(Context context) {
        super(context);
        init(context, null);
    }

    public CollapseLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CollapseLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        setOrientation(VERTICAL);

        // Layout attributes
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CollapseLayout);
            // During construction there are no children yet, so applyExpandedState returns at once
            // and only the field changes; notify has no effect because no callback is set yet.
            setExpanded(a.getBoolean(R.styleable.CollapseLayout_expanded, false), false, true);
            toggleOnHeaderClick = a.getBoolean(R.styleable.CollapseLayout_toggleOnHeaderClick, true);
            // Used as the animator duration, in milliseconds, for both expand and collapse.
            durationMs = a.getInt(R.styleable.CollapseLayout_duration, 200);
            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Slots must be resolved first, or applyExpandedState would see a null content view and do
        // nothing.
        resolveSlots();
        applyExpandedState(expanded, false);
        // Header clicks animate; when the attribute is false, the header gets no listener and the
        // state changes only through the public methods.
        if (toggleOnHeaderClick && headerView != null) {
            headerView.setClickable(true);
            headerView.setOnClickListener(v -> toggle(true));
        }
    }

    /**
     * Resolve header & content slots by layout_collapseRole; fall back to order if
     * missing.
     */
    private void resolveSlots() {
        // Reset so that a repeat call does not keep views that are no longer children.
        headerView = null;
        contentView = null;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams childLp = child.getLayoutParams();
            // Children with other params types are ignored here; if several children share a role,
            // the last one wins.
            if (childLp instanceof CollapseLayout.LayoutParams) {
                LayoutParams lp = (LayoutParams) childLp;
                if (lp.collapseRole == ROLE_HEADER) {
                    headerView = child;
                } else if (lp.collapseRole == ROLE_CONTENT) {
                    contentView = child;
                }
            }
        }

        // Example: if only child 0 is tagged content, the header falls back to child 0, so the
        // header and content are the same view.
        if (headerView == null && getChildCount() > 0)
            headerView = getChildAt(0);
        if (contentView == null && getChildCount() > 1)
            contentView = getChildAt(headerView == getChildAt(1) ? 0 : 1);
    }

    /**
     * Public API
     */
    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expand, boolean animated, boolean notify) {
        // Setting the current state again does nothing and fires no callback.
        if (expanded == expand)
            return;
        expanded = expand;
        applyExpandedState(expand, animated);
        // For animated changes, the callback fires when the animation starts, not when it
        // finishes.
        if (notify && onToggleCallback != null)
            onToggleCallback.onToggle(expand);
    }

    public void toggle(boolean animated) {
        setExpanded(!expanded, animated, true);
    }

    /**
     * Internal state application
     */
    private void applyExpandedState(boolean expand, boolean animated) {
        // Without a content view, only the expanded flag changes.
        if (contentView == null)
            return;

        if (animator != null) {
            // Cancelling also fires the animator's onAnimationEnd, so the earlier animation's
            // cleanup (WRAP_CONTENT, and GONE after a collapse) runs before the new state is
            // applied.
            animator.cancel();
            animator = null;
        }

        if (!animated) {
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            // WRAP_CONTENT clears any fixed height left by an earlier animation.
            lp.height = LayoutParams.WRAP_CONTENT;
            contentView.setLayoutParams(lp);
            contentView.setVisibility(expand ? View.VISIBLE : View.GONE);
            return;
        }

        if (expand)
            expandWithAnim();
        else
            collapseWithAnim();
    }

    private void expandWithAnim() {
        // Content that is already visible is not animated again.
        if (contentView.getVisibility() == View.VISIBLE)
            return;

        contentView.setVisibility(View.VISIBLE);

        // Measure target height
        int widthSpec = MeasureSpec.makeMeasureSpec(
                getMeasuredWidth() > 0 ? getMeasuredWidth() : 0,
                MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        contentView.measure(widthSpec, heightSpec);
        int targetHeight = contentView.getMeasuredHeight();

        ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        // Starting at height 0 keeps the content from appearing at full height for one frame.
        lp.height = 0;
        contentView.setLayoutParams(lp);

        animator = ValueAnimator.ofInt(0, targetHeight);
        animator.setDuration(durationMs);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(a -> {
            // The same params object is changed on each frame, and setLayoutParams requests a new
            // layout for that frame's height.
            lp.height = (Integer) a.getAnimatedValue();
            contentView.setLayoutParams(lp);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                lp.height = LayoutParams.WRAP_CONTENT; // final stable state
                contentView.setLayoutParams(lp);
                animator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animator = null;
            }
        });
        animator.start();
    }

    private void collapseWithAnim() {
        // Content that is already hidden is only confirmed GONE, with no animation.
        if (contentView.getVisibility() != View.VISIBLE) {
            contentView.setVisibility(View.GONE);
            return;
        }

        // This is the laid-out height, so content that has never been laid out collapses from 0.
        int startHeight = contentView.getHeight();
        ViewGroup.LayoutParams lp = contentView.getLayoutParams();

        animator = ValueAnimator.ofInt(startHeight, 0);
        animator.setDuration(durationMs);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(a -> {
            lp.height = (Integer) a.getAnimatedValue();
            contentView.setLayoutParams(lp);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE is set only after the height reaches 0, so the content stays drawn while it
                // shrinks.
                contentView.setVisibility(View.GONE);
                // Reset to WRAP_CONTENT for the next expand
                lp.height = LayoutParams.WRAP_CONTENT;
                contentView.setLayoutParams(lp);
                animator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animator = null;
            }
        });
        animator.start();
    }

    /**
     * LayoutParams with collapseRole
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // This gives children inflated from XML their collapseRole; resolveSlots depends on it.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Converted params keep their width and height but get ROLE_NONE, so such children fall
        // back to order.
        return new LayoutParams(p);
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {
        public int collapseRole = ROLE_NONE;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.CollapseLayout_Layout);
            // If the attribute is missing, the role is ROLE_NONE.
            collapseRole = a.getInt(R.styleable.CollapseLayout_Layout_collapseRole, ROLE_NONE);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public interface OnToggleCallback {
        /**
         * Called when toggle
         * 
         * @param expanded
         */
        void onToggle(Boolean expanded);
    }

    /**
     * Passing null removes the callback; setExpanded checks for null before calling it.
     */
    public void setOnToggleCallback(OnToggleCallback callback) {
        onToggleCallback = callback;
    }
}
