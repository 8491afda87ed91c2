/*
 * Scroll container that holds a requested scroll offset and keeps re-applying it until the user
 * interacts. vuelveA records the target, and applyRestore runs after every layout and scroll
 * computation, clamping the target to the current content. Touch-down, key, mouse-wheel and
 * accessibility events drop the pending target. fija snapshots the position to persist, and
 * paraGuardar reports the snapshot first, then the pending target, then the live offset.
 */
package brirora.violin;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ListaQueRecuerda extends ScrollView {
    /**
     * Pending restore offset, or -1 when none; it is kept unclamped so the view can still reach it
     * once the content grows.
     */
    private int restoreY = -1;
    /**
     * Snapshot taken by fija, or -1; cleared by vuelveA and by any user interaction.
     */
    private int savedY = -1;

    public ListaQueRecuerda(Context c) { super(c); }
    public ListaQueRecuerda(Context c, AttributeSet a) { super(c, a); }
    public ListaQueRecuerda(Context c, AttributeSet a, int s) { super(c, a, s); }

    private void applyRestore() {
        if (restoreY < 0 || getChildCount() == 0 || getHeight() <= 0) return;
        // Largest reachable offset: a 2000 px child with no padding in an 800 px view gives 1200,
        // so a target of 1500 scrolls to 1200 for now and reaches 1500 later if the child grows.
        int max = Math.max(0, getChildAt(0).getHeight() + getPaddingTop()
                + getPaddingBottom() - getHeight());
        int target = Math.min(restoreY, max);
        if (getScrollY() != target) scrollTo(0, target);
    }

    private void clearSaved() { restoreY = -1; savedY = -1; }

    public void alPrincipio() { clearSaved(); scrollTo(0, 0); }

    @Override public void computeScroll() {
        super.computeScroll();
        applyRestore();
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_SCROLL) clearSaved();
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent ev) {
        clearSaved();
        return super.dispatchKeyEvent(ev);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) clearSaved();
        return super.dispatchTouchEvent(ev);
    }

    public void fija() {
        savedY = (restoreY >= 0) ? restoreY : getScrollY();
    }

    @Override protected void onLayout(boolean ch, int l, int t, int r, int b) {
        super.onLayout(ch, l, t, r, b);
        applyRestore();
    }

    public int paraGuardar() {
        if (savedY >= 0) return savedY;
        return (restoreY >= 0) ? restoreY : getScrollY();
    }

    @Override public boolean performAccessibilityAction(int action, Bundle args) {
        clearSaved();
        return super.performAccessibilityAction(action, args);
    }

    public void vuelveA(int y) {
        restoreY = Math.max(0, y);
        savedY = -1;
        applyRestore();
    }
}
