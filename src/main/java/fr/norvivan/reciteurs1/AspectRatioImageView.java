/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. Two bit flags from
 * XML choose the mode: width drives height, height drives width, or the image is fitted inside the
 * available box. An optional ancestor id with width and height ratios can cap the usable area to a
 * fraction of that ancestor's size. onMeasure works out the usable content size, applies the
 * ancestor cap, rewrites one or both measure specs as EXACTLY, and then hands the new specs to
 * ImageView.
 */
package fr.norvivan.reciteurs1;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  private final boolean widthToHeight;
  private final boolean heightToWidth;
  private final int parentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(attrs,
        R.styleable.AspectRatioImageView, defStyle, 0);

    // Bit 1 of aspectRatioFlags derives the height from the usable width, and bit 2 derives the
    // width from the usable height. A value of 3 sets both bits and fits the image inside the box.
    // The default of 0 leaves ImageView's own measuring untouched.
    this.widthToHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 1) == 1;
    this.heightToWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 2) == 2;
    // With the default NO_ID no ancestor is looked up and no cap applies.
    this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    // Both ratios default to 1.0, and the cap only runs when parentId is set and at least one
    // ratio differs from 1.0.
    this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    // All attributes are read before the TypedArray is recycled, because it must not be used
    // afterwards.
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode    = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode   = MeasureSpec.getMode(heightMeasureSpec);
    // Padding is taken out so the ratio applies to the content area only; it is added back when
    // the final specs are built.
    int horizontallyReservedSpace = this.getPaddingLeft() + this.getPaddingRight();
    int verticallyReservedSpace   = this.getPaddingTop() + this.getPaddingBottom();
    double usableWidth  =
        MeasureSpec.getSize(widthMeasureSpec) - horizontallyReservedSpace;
    double usableHeight =
        MeasureSpec.getSize(heightMeasureSpec) - verticallyReservedSpace;

    // limit the usable size to a fraction of the size of the referenced ancestor
    if (this.parentId!=View.NO_ID && (this.widthRatio!=1.0 || this.heightRatio!=1.0)) {
      ViewParent ancestor = this.getParent();
      // The walk climbs the parent chain until it reaches the first View with the matching id, or
      // a parent that is not a View, such as the view root. If no ancestor matches, the cap is
      // skipped.
      while (ancestor instanceof View) {
        View parent = (View)ancestor;
        if (parent.getId() == this.parentId) {
          ViewGroup.LayoutParams params = parent.getLayoutParams();
          if (params != null) {
            // A positive fixed layout size is preferred, otherwise the ancestor's measured size is
            // used. For example, a width of 400, a widthRatio of 0.5 and 20 of horizontal padding
            // give a cap of 180. Padding is subtracted so the cap is comparable to usableWidth.
            double parentMaxWidth  =
                    (params.width  > 0 ? params.width  : parent.getMeasuredWidth())  *
                    this.widthRatio - horizontallyReservedSpace;
            double parentMaxHeight =
                    (params.height > 0 ? params.height : parent.getMeasuredHeight()) *
                    this.heightRatio - verticallyReservedSpace;
            // A cap is applied only when it is positive and smaller than the current value. An
            // ancestor not yet measured gives 0 * ratio - padding, which is ignored.
            if (parentMaxWidth  > 0d && usableWidth  > parentMaxWidth)
              usableWidth  = parentMaxWidth;
            if (parentMaxHeight > 0d && usableHeight > parentMaxHeight)
              usableHeight = parentMaxHeight;
          }
          break;
        }
        ancestor = parent.getParent();
      }
    }

    Drawable d = this.getDrawable();

    if (d != null) {
      double dwidth, dheight;

      if (this.widthToHeight && this.heightToWidth) {
        double ratio = 0d;
        // constraint to both width & height
        dwidth = d.getIntrinsicWidth();
        dheight= d.getIntrinsicHeight();
        // getIntrinsicWidth/Height return -1 for drawables without an intrinsic size, and in that
        // case no ratio can be formed, so default measuring is used.
        if (dwidth <= 0d || dheight <= 0d) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
        // Taking the smaller scale keeps both sides inside the box. Example: usable 300x200 and
        // drawable 100x50 give min(3, 4) = 3, so 300x150 plus padding. The +0.5 rounds to the
        // nearest pixel. A side whose spec is UNSPECIFIED (as in a scroll container) sets no limit,
        // so the other side alone gives the scale.
        ratio = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(usableWidth / dwidth)
            : widthMode == MeasureSpec.UNSPECIFIED ? Math.abs(usableHeight / dheight)
            : Math.min(Math.abs(usableWidth / dwidth), Math.abs(usableHeight / dheight));
        int w = horizontallyReservedSpace + (int)((ratio * dwidth) + 0.5);
        int h = verticallyReservedSpace   + (int)((ratio * dheight)+ 0.5);
        widthMeasureSpec =MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        heightMeasureSpec=MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
      } else if (this.widthToHeight) {
        // constraint to height
        dwidth = d.getIntrinsicWidth();
        if (dwidth <= 0d) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
        dheight= d.getIntrinsicHeight();
        // The width spec is kept as it is. For example, a usable width of 300 and a 100x50
        // drawable give 300*50/100 = 150, plus the vertical padding, as an exact height.
        int h = verticallyReservedSpace   + (int)((usableWidth * dheight / dwidth)+ 0.5);
        heightMeasureSpec=MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
      } else if (this.heightToWidth) {
        // constraint to width
        dheight = d.getIntrinsicHeight();
        if (dheight <= 0d) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
        dwidth = d.getIntrinsicWidth();
        // The height spec is kept as it is. For example, a usable height of 200 and a 100x50
        // drawable give 200*100/50 = 400, plus the horizontal padding, as an exact width.
        int w = horizontallyReservedSpace + (int)((usableHeight * dwidth / dheight) + 0.5);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
      } else {
        // no constraint to both image dimensions
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    // Reached only through the three ratio branches, with at least one spec replaced by an EXACTLY
    // size.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
