/*
 * Measures an AspectRatioImageView holding a 100×50 bitmap, a 2:1 ratio, under AT_MOST limits and
 * checks the size it takes. Each case builds the view from an attribute set, puts it in a 200×400
 * frame with the id recycler, and may attach that frame to an activity before measuring. The cases
 * vary which sides adjust, whether a width ratio names an ancestor, and whether any ancestor
 * carries that id.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The view takes the drawable's aspect ratio within its limits and its ancestor's share.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * The usual case has no window, and any ratio refers to the frame the view is placed in.
     */
    private static int[] measure(String adjust, String widthRatio, int maxWidth, int maxHeight) {
        return measure(adjust, widthRatio, "@id/recycler", null, maxWidth, maxHeight);
    }

    /** Measures the view in a parent with the id "recycler", in the window of the given activity. */
    private static int[] measure(String adjust, String widthRatio, String parentId, Activity window, int maxWidth, int maxHeight) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);

        // Without a ratio neither parentId nor widthRatio is set, so only the measure limits bound
        // the view.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }

        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.recycler);
        // The ratio cases scale this 200 width: 0.5 × 200 gives the 100 expected below.
        parent.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        parent.addView(view);

        if (window != null) {
            window.setContentView(parent);
        }

        BitmapDrawable drawable = new BitmapDrawable(null, Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        view.setImageDrawable(drawable);
        // AT_MOST makes the given sizes upper bounds, not exact sizes.
        view.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void sizesToTheDrawableRatio() {
        // Width 300 at 2:1 gives height 150; height 150 gives width 300; with both sides free,
        // 300×200 is cut to 300×150.
        assertEquals(150, measure("width", null, 300, 1000)[1]);
        assertEquals(300, measure("height", null, 1000, 150)[0]);
        int[] both = measure("width|height", null, 300, 200);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
    }

    @Test
    public void theNamedAncestorCapsTheSize() {
        // Half the frame's 200 is 100 wide, and 100 at 2:1 is 50 high, below the 300×200 limits.
        int[] both = measure("width|height", "0.5", 300, 200);
        assertEquals(100, both[0]);
        assertEquals(50, both[1]);
    }

    @Test
    public void anIdThatNoAncestorInTheWindowCarriesLeavesTheLimits() {
        Activity window = Robolectric.setupActivity(Activity.class);
        // The frame sits in the activity's content but no ancestor carries seekbar, so the result
        // matches the uncapped 300×150.
        int[] both = measure("width|height", "0.5", "@id/seekbar", window, 300, 200);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
    }
}
