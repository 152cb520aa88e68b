/*
 * Resizes a header ImageView from this WebView's touch events. ACTION_DOWN records the finger
 * position and stops any running settle animation. ACTION_MOVE measures the image the first time
 * and then grows or shrinks it between its first height and that height times zoomRatio, consuming
 * the event so the page does not scroll. ACTION_UP and ACTION_CANCEL animate the height back.
 * curHeight and originalHeight are shared across these steps, and setImageHeight is the only
 * writer of curHeight after the first measurement.
 */
package com.obladex.shakthi.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

/**
 * A WebView whose header image (set with setParallaxImageView) grows while the page, already at
 * its top, is pulled further down, up to its first height times the zoom ratio; on release it
 * settles back to that height.
 */
public class ParallaxScollWebview extends WebView {
    private ImageView imageView;
    /**
     * A ratio of 1.5 lets a 200 px image grow to 300 px.
     */
    private double zoomRatio = 1.5;
    /**
     * -1 means not measured yet; the height is read on the first move, after layout.
     */
    private int originalHeight = -1;
    /**
     * The height last written to the image, used as the base for the next move step and as the
     * start of the settle animation.
     */
    private int curHeight;
    /**
     * Y of the previous event, so each move adds only its own delta.
     */
    private float lastY;
    /**
     * Kept so a new touch can cancel it; otherwise the animation and the finger would both write
     * the height.
     */
    private ValueAnimator settle;

    public ParallaxScollWebview(Context context) {
        super(context);
    }

    public ParallaxScollWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxScollWebview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setParallaxImageView(ImageView imageView) {
        this.imageView = imageView;
        // A new image must be measured again, so the sentinel is restored.
        originalHeight = -1;
    }

    public void setZoomRatio(double zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (imageView != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = ev.getY();
                    // Cancelling leaves curHeight where the animation stopped, so the drag
                    // continues from the size on screen.
                    if (settle != null) {
                        settle.cancel();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Positive when the finger moves down the screen.
                    float dy = ev.getY() - lastY;
                    lastY = ev.getY();
                    // If the image has not been laid out, getHeight is 0 and the sentinel stays at
                    // 0 or below, so the next move measures again.
                    if (originalHeight <= 0) {
                        originalHeight = curHeight = imageView.getHeight();
                    }
                    // Down at the top grows the image; up while it is grown shrinks it first.
                    if (originalHeight > 0 && getScrollY() <= 0 && (dy > 0 || curHeight > originalHeight)) {
                        int max = (int) (originalHeight * zoomRatio);
                        // The new height is clamped between the first height and the maximum: with
                        // a first height of 200, ratio 1.5, curHeight 280 and dy 40, min(300, 320)
                        // is 300 and max(200, 300) is 300.
                        setImageHeight(Math.max(originalHeight, Math.min(max, curHeight + (int) dy)));
                        // Returning without calling super keeps the WebView from scrolling while
                        // the image changes size.
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Nothing is animated when the image is already at its first height, or when
                    // it was never measured.
                    if (originalHeight > 0 && curHeight != originalHeight) {
                        // Runs for 250 ms from the current height back to the first one.
                        settle = ValueAnimator.ofInt(curHeight, originalHeight).setDuration(250);
                        settle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // Each frame goes through setImageHeight, so curHeight tracks the
                                // animation and an interrupted settle restarts from the height on
                                // screen.
                                setImageHeight((Integer) animation.getAnimatedValue());
                            }
                        });
                        settle.start();
                    }
                    break;
            }
        }
        // Events that were not consumed above, and all events when no image is set, reach the
        // WebView unchanged.
        return super.onTouchEvent(ev);
    }

    private void setImageHeight(int height) {
        curHeight = height;
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        // The layout parameter is set in pixels, and setLayoutParams requests a new layout.
        lp.height = height;
        imageView.setLayoutParams(lp);
    }
}
