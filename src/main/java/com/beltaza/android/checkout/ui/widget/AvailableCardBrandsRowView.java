/*
 * Shows a horizontal row of card-brand icons, one 26x16dp ImageView for each entry of
 * CardBrand.availableCardBrands, with a 5dp gap to the right of each. Every icon carries its brand
 * as the view tag. applyAllowedCardNetworks later uses that tag to show only the brands in a given
 * list.
 */
package com.beltaza.android.checkout.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beltaza.android.checkout.model.dto.enums.CardBrand;
import com.beltaza.android.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public final class AvailableCardBrandsRowView extends LinearLayout {
    public AvailableCardBrandsRowView(@NonNull Context context) {
        super(context);
        init();
    }

    public AvailableCardBrandsRowView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void  init() {
        this.setOrientation(HORIZONTAL);

        int marginRight = DisplayUtil.dp(this, 5);
        for (CardBrand brand: CardBrand.availableCardBrands()) {
            ImageView  icon = new android.widget.ImageView(this.getContext());
            icon.setImageResource(brand.iconResourceId);
            // The tag is the only link from a child view back to its brand when
            // applyAllowedCardNetworks walks the children.
            icon.setTag(brand);

            LayoutParams  lp = new LayoutParams(DisplayUtil.dp(this, 26), DisplayUtil.dp(this, 16));
            lp.rightMargin = marginRight;
            icon.setLayoutParams(lp);

            this.addView(icon);
            this.iconImageViews.add(icon);
        }
    }
    /**
     * Although declared after init, this initializer runs before the constructor bodies call init,
     * so the list exists when icons are added.
     */
    private List<ImageView>  iconImageViews = new ArrayList<>();

    public void  applyAllowedCardNetworks(List<CardBrand> cardBrands) {
        // A null list leaves every icon as it is, while an empty list hides all of them; with
        // [VISA], only the icon tagged VISA stays visible.
        if (cardBrands == null) return;
        for (int i = 0; i < this.getChildCount(); i ++) {
            View  child = this.getChildAt(i);
            if ( ! (child instanceof ImageView) ) continue;
            ImageView  icon = (ImageView) child;
            CardBrand  brand = (CardBrand) icon.getTag();

            icon.setVisibility(cardBrands.contains(brand) ? View.VISIBLE : View.GONE);
        }
    }
}
