/*
 * An ImageView that, once an image center point is set, places its drawable so that point lands in
 * the middle of the view. onMeasure records the measured size, and setFrame uses it on each
 * layout: in landscape it picks center-crop for wide images and fit-center otherwise, and in
 * portrait it builds a scale-and-translate matrix. setImageCenter requests a new layout so the
 * point takes effect; with no point set the view lays out as a plain ImageView using matrix
 * scaling.
 */
package com.selvilor.racingelements;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FullScreenImageView extends ImageView {

  private Point imageCenter = null;
  private int viewWidth;
  private int viewHeight;

  public FullScreenImageView(Context context) {
    super(context);
    setup();
  }

  public FullScreenImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup();
  }

  public FullScreenImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setup();
  }

  private void setup() {
    this.setScaleType(ScaleType.MATRIX);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // These are the measure-spec sizes, kept for setFrame's scale math.
    this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
    this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected boolean setFrame(int l, int t, int r, int b) {
    if (this.imageCenter == null) {
      return super.setFrame(l, t, r, b);
    }

    // A drawable must already be set before a center point is, since it is read here without a
    // check.
    int imageWidth = getDrawable().getIntrinsicWidth();
    int imageHeight = getDrawable().getIntrinsicHeight();
    int orientation = getResources().getConfiguration().orientation;
    
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) { 
	    if (imageWidth > imageHeight)
	    	setScaleType(ScaleType.CENTER_CROP);
	    else
	    	setScaleType(ScaleType.FIT_CENTER);
    }
    else {
    	setScaleType(ScaleType.MATRIX);

    	float sx;
	    float sy;
	    int dx = 0;
	    int dy = 0;
	    Matrix matrix = new Matrix();
	    
	    // Cross-multiplying compares the view and image aspect ratios without division. Example:
	    // view 1080x1920, image 1000x1000 gives 1920000 > 1080000, so scale is 1.92 and dx = 540 -
	    // 500*1.92 = -420, which moves image x 500 to view x 540.
	    if (this.viewHeight*imageWidth > this.viewWidth*imageHeight) {
	    	//scale to height and then adjust x in order to put the imageCenter in the center of the image
	    	sx = sy = (float) this.viewHeight / (float) imageHeight;
	    	dx = (int) (((this.viewWidth / 2) - (this.imageCenter.x*sx)));
	    }
	    else {
	    	//scale to the width and then adjust y in order to put the imageCenter in the center of the image
	    	sx = sy = (float) this.viewWidth / (float) imageWidth;
	    	dy = (int) (((this.viewHeight / 2) - (this.imageCenter.y*sy)));
	    }	    
	    // The translation is added after the scale, so dx and dy are in view pixels.
	    matrix.postScale(sx, sy);
	    matrix.postTranslate(dx, dy);
	    setImageMatrix(matrix);
    }

    return super.setFrame(l, t, r, b);
  }

  public Point getImageCenter() {
    return imageCenter;
  }

  public void setImageCenter(Point imageCenter) {
    this.imageCenter = imageCenter;
    // Forces a new layout pass so setFrame recomputes the placement for the new point.
    requestLayout();
  }

}
