/*
 * Measures AspectRatioImageView under Robolectric, with attributes built in code and a 150 by 50
 * image. Each test checks the size the view picks for a given width and height spec.
 */
package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * A started activity gives the views a window to be laid out in.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with these attributes and a 150x50 image, in a window. */
    private AspectRatioImageView imageView(AttributeSetBuilder attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(150);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view);
        // Putting the view in the activity's content places it in a view hierarchy, so an ancestor
        // lookup has something to search.
        activity.setContentView(frame);
        return view;
    }

    /** A parent id that names no ancestor caps nothing. */
    @Test
    public void ancestorIdNotFoundLeavesTheSizeUncapped() {
        AspectRatioImageView view = imageView(Robolectric.buildAttributeSet().addAttribute(R.attr.drive, "width")
                .addAttribute(R.attr.parentViewId, "@id/audio_download_notification").addAttribute(R.attr.widthRatio, "0.5"));
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        // The 150x50 image is 3:1, so the exact 300 width gives 300 / 3 = 100, which is below the
        // 400 AT_MOST limit.
        assertEquals(100, view.getMeasuredHeight());
    }

    /** In a vertical scroll the height is unspecified: the width alone sets the scale. */
    @Test
    public void widthAndHeightDrivenFitsTheWidthOfAVerticalScroll() {
        AspectRatioImageView view = imageView(Robolectric.buildAttributeSet().addAttribute(R.attr.drive, "width|height"));
        // UNSPECIFIED with size 0 is how a vertical scroll measures its child: no height limit at
        // all.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        // 300 wide at 3:1 gives 300 / 3 = 100 high.
        assertEquals(100, view.getMeasuredHeight());
    }
}
