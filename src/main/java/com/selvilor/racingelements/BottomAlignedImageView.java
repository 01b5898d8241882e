package com.selvilor.racingelements;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Scales its picture to the view's width and keeps the picture's bottom edge on the view's bottom
 * edge, so a wide venue image shows its lower part when the row is shorter than the picture.
 */
public class BottomAlignedImageView extends ImageView {

    public BottomAlignedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0) {
            float scale = (float) (r - l) / drawable.getIntrinsicWidth();
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // Moves the scaled picture up or down until its bottom meets the view's bottom.
            matrix.postTranslate(0, (b - t) - drawable.getIntrinsicHeight() * scale);
            setImageMatrix(matrix);
        }
        return super.setFrame(l, t, r, b);
    }
}
