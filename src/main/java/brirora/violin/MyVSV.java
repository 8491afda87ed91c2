/*
 * Vertical scroll container whose touch scrolling can be switched off with setScrollEnabled. While
 * it is disabled, both interception and its own touch handling return false, so touches reach
 * child views and are not consumed for scrolling.
 */
package brirora.violin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyVSV extends ScrollView {
    /**
     * Read on every touch event, so a toggle takes effect from the next event.
     */
    boolean scrollEnabled = true;
    public MyVSV(Context context) {
        super(context);
        init(context);
    }

    public MyVSV(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyVSV(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    void init(Context context) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!scrollEnabled)
            return false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollEnabled)
            return false;
        return super.onTouchEvent(ev);
    }

    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

}
