/*
 * Robolectric tests that check how AspectRatioImageView sizes itself around a 200x100 drawable (a
 * 2:1 ratio) under different flag values and limits. Each case builds the view through view() from
 * a built attribute set. It then measures it, usually with AT_MOST bounds through measure(), and
 * compares the measured width or height with the ratio's result.
 */
package fr.norvivan.reciteurs1;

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

/** Measuring of AspectRatioImageView from its styleable attributes. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * One real activity set up by Robolectric supplies the context and theme for every view built
     * here.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // The intrinsic size of 200x100 fixes the ratio every assertion relies on: height is half
        // the width.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // AT_MOST lets the view pick any size up to the bounds, so the measured result shows the
        // view's own scaling rather than a forced size.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void fitsDrawableToWidthToHeightAndToAnAncestorCap() {
        AspectRatioImageView byWidth = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, "1").build());
        // With flags 1 the available width of 300 drives the size, and the ratio gives a height of
        // 300 / 2 = 150.
        measure(byWidth, 300, 1000);
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, "2").build());
        // With flags 2 the available height of 120 drives the size: 120 * 2 = 240.
        measure(byHeight, 1000, 120);
        assertEquals(240, byHeight.getMeasuredWidth());

        AspectRatioImageView capped = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, "3")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        ancestor.addView(capped);
        // The 1000x1000 bounds are not the limit here. The ancestor found through parentId is 400
        // wide, and widthRatio 0.5 caps the width at 200; the ratio then gives a height of 100.
        measure(capped, 1000, 1000);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // in a vertical scroll container the height is unspecified: the width alone gives the scale
        AspectRatioImageView scrolled = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, "3").build());
        scrolled.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, scrolled.getMeasuredWidth());
        assertEquals(150, scrolled.getMeasuredHeight());
    }
}
