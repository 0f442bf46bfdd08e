/*
 * Wraps page content and watches touches to tell a horizontal swipe apart from taps and vertical
 * scrolling. onInterceptTouchEvent records the down point and takes over the gesture once
 * horizontal movement clearly dominates. onTouchEvent then reports the direction on finger up
 * through the listener. The swiping flag, set during interception and read on ACTION_UP, links the
 * two methods.
 */
package com.caldarel.downloader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * غلاف للصفحة يميّز بين الحركتين:
 * - سحب أفقي واضح ⇒ تنقّل بين الصفحات (يُبلَّغ عبر {@link OnPageSwipe}).
 * - ضغطة أو سحب عمودي ⇒ ترك الحدث يصل للعناصر الداخلية.
 */
public class SwipePager extends FrameLayout {
    /**
     * The direction is +1 for the next page and -1 for the previous one.
     */
    public interface OnPageSwipe { void onSwipe(int direction); /* -1=السابق , +1=التالي */ }

    private OnPageSwipe listener;
    private float downX, downY;
    private boolean swiping;
    /**
     * The system touch slop is the minimum distance before a move counts as a drag, so small
     * jitter during a tap is ignored.
     */
    private final int slop;

    public SwipePager(Context c) { super(c); slop = ViewConfiguration.get(c).getScaledTouchSlop(); }
    public SwipePager(Context c, AttributeSet a) { super(c, a); slop = ViewConfiguration.get(c).getScaledTouchSlop(); }
    public SwipePager(Context c, AttributeSet a, int d) { super(c, a, d); slop = ViewConfiguration.get(c).getScaledTouchSlop(); }

    public void setOnPageSwipe(OnPageSwipe l) { listener = l; }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX(); downY = ev.getY(); swiping = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                // حركة أفقية واضحة تفوق الحركة العمودية ⇒ نلتقطها للتبديل
                if (dx > slop && dx > dy * 1.4f) {
                    swiping = true;
                    // Returning true sends this and later events of the gesture to onTouchEvent
                    // instead of the children.
                    return true;
                }
                break;
            }
            default:
                // Up, cancel and pointer events reset the flag, so a gesture the children handled
                // never triggers a swipe.
                swiping = false;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        // With no child holding the gesture, interception is not asked again, so moves go through it here.
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !swiping) onInterceptTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && swiping) {
            float dx = ev.getX() - downX;
            swiping = false;
            // سحب لليسار ⇒ التالي، لليمين ⇒ السابق
            if (Math.abs(dx) > slop && listener != null) {
                // Finger movement to the left (negative dx) means next page. For example, a drag
                // from x=400 to x=100 reports +1.
                listener.onSwipe(dx < 0 ? +1 : -1);
            }
            return true;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) swiping = false;
        // Consuming every event keeps the gesture stream here when no child handled the down
        // event, so ACTION_UP still arrives.
        return true;
    }
}
