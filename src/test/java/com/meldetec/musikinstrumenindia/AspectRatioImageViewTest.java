/*
 * Checks the sizes AspectRatioImageView measures for a 200x100 bitmap under each aspectAdjust
 * value, with both dimensions bounded AT_MOST 300, and then the size when aspectParent names an
 * ancestor id, both when an ancestor has that id and when none has it.
 */
package com.meldetec.musikinstrumenindia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with a 200x100 drawable, measured in at most 300x300. */
    private AspectRatioImageView measured(String adjust) {
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, adjust).build());
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void sizesFromTheDrawableRatio() {
        // The width is kept at 300 and the height is expected to follow the 2:1 ratio: 300*100/200
        // = 150.
        AspectRatioImageView width = measured("width");
        assertEquals(150, width.getMeasuredHeight());
        // The height is kept at 300 and the width is expected at 300*200/100 = 600, which is above
        // the 300 AT_MOST bound.
        AspectRatioImageView height = measured("height");
        assertEquals(600, height.getMeasuredWidth());
        // With both flags set the expected size fits the ratio inside the 300x300 bound: 300 wide
        // by 150 high.
        AspectRatioImageView both = measured("width|height");
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aNamedAncestorCapsTheSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.list);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(100, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "width|height")
                .addAttribute(R.attr.aspectParent, "@id/list")
                .addAttribute(R.attr.aspectWidthRatio, "0.5")
                .build());
        ancestor.addView(view);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        // The expected width is the ancestor's 100 times the width ratio 0.5, which is 50, rather
        // than the 300 the drawable alone gives.
        assertEquals(50, view.getMeasuredWidth());
    }

    @Test
    public void anAncestorIdThatNoAncestorHasLeavesTheSizeToTheDrawable() {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "width|height")
                .addAttribute(R.attr.aspectParent, "@id/list")
                .addAttribute(R.attr.aspectWidthRatio, "0.5")
                .build());
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // As the content view, the view's ancestors are the activity's own, and none of them
        // carries the list id.
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        // Without a matching ancestor, the expected width is the 300 that the drawable's ratio
        // gives inside the bound.
        assertEquals(300, view.getMeasuredWidth());
    }
}
