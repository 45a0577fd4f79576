/*
 * Base layout for collapsible payment forms that keeps at most one of them expanded. Each subclass
 * registers its CollapseLayout through setCollapseLayout. That call adds the instance to a static
 * list shared by every form, which it leaves while detached from its window, and installs a toggle
 * callback. When any layout toggles, the callback gives its title the brand colour if it is now
 * expanded and gives every other title the inactive colour. It also collapses every other
 * registered layout, and it hides the keyboard when a layout closes. Titles are coloured only for
 * forms that have called setCollapseTitleTextView.
 */
package com.beltaza.android.checkout.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.ui.layout.CollapseLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 表单容器 用于管理UI展开动画。各类型Form容器都应该继承于此类
 */
public class FormCollapse extends LinearLayout {
    /**
     * Shared by every instance. A form leaves it when it is detached from its window and comes back
     * when it is attached again, so a toggle visits only the forms on screen.
     */
    private static final List<FormCollapse> formCollapseLayouts = new ArrayList<>(); // 所有的表单容器
    private CollapseLayout collapseLayout;
    private TextView collapseTitleTextView; // 用于显示标题的控件

    //region Constructor
    public FormCollapse(Context context) {
        super(context);
    }

    public FormCollapse(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FormCollapse(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FormCollapse(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    //endregion

    protected void setCollapseLayout(CollapseLayout layout) {
        this.collapseLayout = layout;

        // The contains check keeps a form from being listed twice if setCollapseLayout is called
        // on it again.
        if(!formCollapseLayouts.contains(this)){
            formCollapseLayouts.add(this);
        }

        layout.setOnToggleCallback((visibility)->{
            // 重置其他FormCollapse表单的Title颜色和Collapse layout收拢
            int activeTextColor = ContextCompat.getColor(getContext(), R.color.beltaza_brand_color);
            int inactiveTextColor = ContextCompat.getColor(getContext(), R.color.beltaza_card_foreground);
            for (FormCollapse formCollapse : formCollapseLayouts) {
                // 重置Title颜色
                CollapseLayout currentLayout = formCollapse.getCollapseLayout();
                // Forms that are listed but hold no layout are skipped.
                if(currentLayout == null) {
                    continue;
                }
                // 是当前layout
                boolean isCurrentLayout = currentLayout == layout;
                // 设置Title颜色
                TextView titleTextView = formCollapse.getCollapseTitleTextView();
                if(titleTextView != null) {
                    // For example, expanding form A colours A's title active and B's inactive;
                    // collapsing A leaves every title inactive.
                    int titleTextColor = isCurrentLayout && visibility ? activeTextColor : inactiveTextColor;
                    titleTextView.setTextColor(titleTextColor);
                }

                // 重置collapse layout收拢
                if(!isCurrentLayout) {
                    // The third argument, named triggerCallback in this class's setExpanded, is
                    // false. Collapsing the other layouts therefore does not fire their own toggle
                    // callbacks and re-run this loop.
                    currentLayout.setExpanded(false, true,false);
                }
            }

            // 隐藏键盘
            if (!visibility) {
                // The keyboard is hidden only on collapse, since an input may still hold focus
                // inside the closed form.
                hideKeyboard();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (collapseLayout != null && !formCollapseLayouts.contains(this)) {
            formCollapseLayouts.add(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        formCollapseLayouts.remove(this);
    }

    protected void setCollapseTitleTextView(TextView tv) {
        this.collapseTitleTextView = tv;
    }

    // 隐藏当前窗口的软键盘
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flags of 0 hide the keyboard for this view's window with no extra conditions.
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Nullable
    public CollapseLayout getCollapseLayout() {
        return collapseLayout;
    }

    @Nullable
    public TextView getCollapseTitleTextView() {
        return collapseTitleTextView;
    }

    public void setExpanded(boolean expanded, boolean animate, boolean triggerCallback){
        CollapseLayout currentLayout = this.getCollapseLayout();
        // Does nothing until setCollapseLayout has been called.
        if (currentLayout == null) {
            return;
        }
        currentLayout.setExpanded(expanded, animate, triggerCallback);
    }
}
