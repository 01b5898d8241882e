/*
 * ScrollView that can refuse to start a scroll gesture, reports every scroll offset to one
 * listener and records where each touch began. It also ignores focus requests from WebView
 * descendants, so the base class does not scroll to them. setScrollingEnabled controls both the
 * intercept and the touch handling for ACTION_DOWN, so a gesture started while scrolling is
 * disabled is left to the children. The top fading edge is drawn at full strength whenever there
 * is content, and the bottom one is never drawn.
 */
package com.selvilor.racingelements;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
  
  public interface OnScrollListener {
    void onScroll(Point currentScrollState);
  }

  /**
   * Only one listener is held; addListener replaces any earlier one.
   */
  OnScrollListener listener = null;
  private Point initialTouchPoint = null;
  private Point initialScrollPosition = null;
  private boolean isScrollingEnabled = true;
  

  public CustomScrollView(final Context context) {
    super(context);
    setup();
  }

  public CustomScrollView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    setup();
  }

  public CustomScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    setup();
  }

  private void setup() {
  }

  /**
   * @see android.widget.ScrollView#onTouchEvent(android.view.MotionEvent)
   */
  @Override
  public boolean onTouchEvent(final MotionEvent ev) {
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Returning false on ACTION_DOWN while disabled means this view does not take the gesture,
        // so later events of that gesture are not delivered here.
        return isScrollingEnabled ? super.onTouchEvent(ev) : false;
      default:
        return super.onTouchEvent(ev);
    }
  }

  /**
   * @see android.widget.ScrollView#onInterceptTouchEvent(android.view.MotionEvent)
   */
  @Override
  public boolean onInterceptTouchEvent(final MotionEvent ev) {
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      // The touch point is stored in content coordinates by adding the vertical scroll offset;
      // both points are recorded on every down, even while scrolling is disabled.
      setInitialTouchPoint(new Point((int) ev.getX(), (int) ev.getY() + getScrollY()));
      setInitialScrollPosition(new Point(getScrollX(), getScrollY()));
      return isScrollingEnabled ? super.onInterceptTouchEvent(ev) : false;
    } else {
      return super.onInterceptTouchEvent(ev);
    }

  }

  /**
   * @see android.widget.ScrollView#onScrollChanged(int, int, int, int)
   */
  @Override
  protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    if (listener != null) {
      listener.onScroll(new Point(l, t));
    }
  }

  /**
   * @see android.widget.ScrollView#requestChildFocus(android.view.View, android.view.View)
   */
  @Override
  public void requestChildFocus(final View child, final View focused) {
    // ScrollView normally scrolls to a newly focused child; skipping the call for WebView focus
    // stops the view from jumping when a WebView takes focus.
    if (!(focused instanceof WebView)) {
      super.requestChildFocus(child, focused);
    }
  }
  
  public void addListener(OnScrollListener l) {
    
    listener = l;
  }

  /**
   * Keeps the top fading edge at full strength whenever there is content.
   * 
   * @see android.view.View#getTopFadingEdgeStrength()
   */
  @Override
  protected float getTopFadingEdgeStrength() {
    if (getChildCount() == 0) {
      return 0.0f;
    } else {
      return 1.0f;
    }
  }

  /**
   * Disabling the fading edge effect when scrolling at the bottom.
   * 
   * @see android.view.View#getBottomFadingEdgeStrength()
   */
  @Override
  protected float getBottomFadingEdgeStrength() {
    return 0.0f;
  }

  public Point getInitialTouchPoint() {
    return initialTouchPoint;
  }

  public void setInitialTouchPoint(Point initialTouchPoint) {
    this.initialTouchPoint = initialTouchPoint;
  }

  public Point getInitialScrollPosition() {
    return initialScrollPosition;
  }

  public void setInitialScrollPosition(Point initialScrollPosition) {
    this.initialScrollPosition = initialScrollPosition;
  }

  public boolean isScrollingEnabled() {
    return isScrollingEnabled;
  }

  /**
   * Takes effect at the next ACTION_DOWN; a gesture already in progress keeps scrolling.
   */
  public void setScrollingEnabled(boolean isScrollingEnabled) {
    this.isScrollingEnabled = isScrollingEnabled;
  }
}
