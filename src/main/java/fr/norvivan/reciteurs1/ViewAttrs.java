package fr.norvivan.reciteurs1;

/** Attribute sets of the app's custom views, in the order the views read them. */
public final class ViewAttrs {

    private ViewAttrs() {
    }

    /** Styleables, indexed as their views read them. */
    public static final class Styleable {

        private Styleable() {
        }

        /** 0 flags (1 = height from width, 2 = width from height), 1 height ratio, 2 ancestor id, 3 width ratio. */
        public static final int[] AspectRatioImageView = {
            R.attr.aspectRatioFlags, R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio
        };
    }
}
