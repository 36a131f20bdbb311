/*
 * Checks how AspectRatioImageView sizes itself from a 600 by 400 drawable under different fit
 * attributes and measure specs. Each case measures a fresh view built by view() once. The 3:2
 * ratio keeps every expected size easy to trace: a given width fixes the height at two thirds of
 * it.
 */
package com.torvilia.nickyjamxremix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * extra holds pairs of attribute id and value, with the id as a decimal string. Its length
     * must therefore be even, or extra[i + 1] runs past the end. The fit value is always added
     * before any pair.
     */
    private AspectRatioImageView view(String fit, String... extra) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        builder.addAttribute(R.attr.fit, fit);
        for (int i = 0; i < extra.length; i += 2) {
            builder.addAttribute(Integer.parseInt(extra[i]), extra[i + 1]);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView image = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        image.setImageDrawable(drawable);
        return image;
    }

    @Test
    public void fitWidthTakesHeightFromDrawableRatio() {
        AspectRatioImageView image = view("width");
        // An exact width of 300 gives a height of 300 * 400 / 600 = 200, well under the AT_MOST
        // limit of 1000.
        image.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, image.getMeasuredWidth());
        assertEquals(200, image.getMeasuredHeight());
    }

    @Test
    public void fitBothScalesIntoBox() {
        AspectRatioImageView image = view("width|height");
        // In a 300 by 300 box the width is the limit: 300 wide gives 200 high, which fits, whereas
        // 300 high would need 450 wide.
        image.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, image.getMeasuredWidth());
        assertEquals(200, image.getMeasuredHeight());
    }

    @Test
    public void namedAncestorCapsTheBox() {
        // widthRatio 0.5 of the 400-wide ancestor with the content id gives 200 wide. Then 200 *
        // 400 / 600 = 133.33, which the test expects as 133.
        AspectRatioImageView image = view("width|height", String.valueOf(R.attr.ratioView), "@android:id/content",
                String.valueOf(R.attr.widthRatio), "0.5");
        FrameLayout box = new FrameLayout(image.getContext());
        box.setId(android.R.id.content);
        box.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        box.addView(image);
        image.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        assertEquals(200, image.getMeasuredWidth());
        assertEquals(133, image.getMeasuredHeight());
    }
}
