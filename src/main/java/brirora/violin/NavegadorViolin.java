/*
 * Thumbnail scrollbar for a larger scrolling view. The owner passes content and viewport sizes
 * through ponMedidas and the current offset through ponPosicion. onDraw maps that offset to a
 * window on the track, and onTouchEvent inverts the same mapping to turn a drag into an offset,
 * which it stores and reports through AlMover. The instrument picture is rendered into a bitmap
 * that ensureBitmap reuses until the size changes, ponEstilo swaps the style, or the view
 * detaches.
 */
package brirora.violin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical navigator drawn as an instrument image with rounded corners. When the content
 * exceeds the viewport it dims the parts outside the visible window, frames the visible
 * part in the accent color and lets the user drag to scroll. The image is rendered with
 * DiapasonVectorialView and cached.
 */
public class NavegadorViolin extends View {

    /**
     * Receives the content offset chosen by dragging, in the same units passed to ponMedidas.
     */
    public interface AlMover {
        void mueveA(int pos);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path clipPath = new Path();

    private int accentColor = 0xFF4DD0E1;

    private int contentSize = 0;
    private int viewportSize = 0;
    private int scrollPos = 0;
    private boolean dragging = false;
    private float dragOffset;

    private Bitmap cachedBitmap;
    private int cachedWidth = 0;
    private int cachedHeight = 0;

    private DiapasonVectorialView diapason;
    private EstiloInstrumento style = EstiloInstrumento.VIOLIN;

    private AlMover listener;

    public NavegadorViolin(Context context) { super(context); }
    public NavegadorViolin(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Clears any shader so the plain color is used, and takes the alpha from the color's top byte.
     */
    private void setPaintColor(int color) {
        paint.setShader(null);
        paint.setColor(color);
        paint.setAlpha(color >>> 24);
    }

    public void ponColorAcento(int color) {
        this.accentColor = color;
        invalidate();
    }

    public void ponMedidas(int contentSize, int viewportSize) {
        this.contentSize = Math.max(0, contentSize);
        this.viewportSize = Math.max(0, viewportSize);
        // The view becomes visible on every call, even when the sizes make haceFalta false.
        setVisibility(VISIBLE);
        invalidate();
    }

    public void ponPosicion(int pos) {
        // Clamps to 0..contentSize-viewportSize and redraws only on a change. For example, with
        // content 2000 and viewport 500, a request of 1800 becomes 1500.
        int max = Math.max(0, contentSize - viewportSize);
        pos = Math.max(0, Math.min(pos, max));
        if (pos != scrollPos) {
            scrollPos = pos;
            invalidate();
        }
    }

    /**
     * One pixel of slack: content 501 in a 500 viewport counts as not scrollable, so there is no
     * dimming and no dragging.
     */
    public boolean haceFalta() {
        return contentSize > 0 && viewportSize > 0 && contentSize > viewportSize + 1;
    }

    private void ensureBitmap(int w, int h) {
        // The cache is reused only if it is still live and exactly w by h.
        if (cachedBitmap != null && !cachedBitmap.isRecycled()
                && cachedWidth == w && cachedHeight == h) {
            return;
        }
        if (cachedBitmap != null) cachedBitmap.recycle();
        cachedBitmap = null;
        try {
            // Renders DiapasonVectorialView offscreen: the view is measured with exact specs and
            // laid out at the bitmap's size before it draws into the bitmap's canvas.
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            if (diapason == null) diapason = new DiapasonVectorialView(getContext());
            diapason.setEstilo(style);
            // Violin width proportional to the button height.
            float anchoViolin = h / 3.2157362f;
            diapason.setAnchoViolin(anchoViolin);
            diapason.setFactorMastil(0.55f);
            diapason.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            );
            diapason.layout(0, 0, w, h);
            Canvas c = new Canvas(bmp);
            diapason.draw(c);
            cachedBitmap = bmp;
            cachedWidth = w;
            cachedHeight = h;
        } catch (OutOfMemoryError e) {
            cachedBitmap = null;
        }
    }

    public void ponEstilo(EstiloInstrumento nuevo) {
        // Null and unchanged styles are ignored. Any other style drops the cache, so the next draw
        // re-renders it.
        if (nuevo == null) return;
        if (nuevo == style) return;
        style = nuevo;
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = Math.max(0, getWidth());
        int h = Math.max(0, getHeight());
        if (w <= 0 || h <= 0) return;

        // Corner radius of the button, 28% of its width, used both for the clip and for the outer
        // border.
        float cornerBtn = w * 0.28f;
        ensureBitmap(w, h);

        clipPath.reset();
        rect.set(0, 0, w, h);
        clipPath.addRoundRect(rect, cornerBtn, cornerBtn, Path.Direction.CW);

        // Everything until restoreToCount is clipped to the rounded button, including any part of
        // the accent strokes that falls outside it.
        int save = canvas.save();
        canvas.clipPath(clipPath);

        if (cachedBitmap != null) {
            canvas.drawBitmap(cachedBitmap, 0, 0, null);
        }

        // Dim the parts outside the visible window only when scrollable.
        float nTop = 0f;
        // Without scrolling, the window spans the whole height, so the frame surrounds the entire
        // button.
        float nBot = h;
        if (haceFalta()) {
            float trackLen = h;
            // Window length in track pixels. With h 300, content 2000 and viewport 500, nLen is
            // 75, maxNLen is 225 and max is 1500, so scrollPos 750 gives nTop 112.5 and nBot
            // 187.5.
            float nLen = (float) (h * viewportSize) / contentSize;
            int max = Math.max(1, contentSize - viewportSize);
            float maxNLen = trackLen - nLen;
            nTop = maxNLen * scrollPos / max;
            nBot = nTop + nLen;

            setPaintColor(0x9E000000);
            canvas.drawRect(0, 0, w, nTop, paint);
            canvas.drawRect(0, nBot, w, trackLen, paint);
        }
        // Accent frame around the visible part: wide translucent stroke, then a thin opaque one.
        float fDegrade = w * 0.16f;
        paint.setStyle(Paint.Style.STROKE);
        setPaintColor(accentColor);
        paint.setAlpha(70);
        paint.setStrokeWidth(Math.max(4f, w * 0.14f));
        rect.set(w * 0.06f, nTop, w * 0.94f, nBot);
        canvas.drawRoundRect(rect, fDegrade, fDegrade, paint);

        setPaintColor(accentColor);
        paint.setAlpha(255);
        paint.setStrokeWidth(Math.max(2.5f, w * 0.055f));
        float sw2 = paint.getStrokeWidth() / 2f;
        rect.set(sw2, nTop + sw2, w - sw2, nBot - sw2);
        canvas.drawRoundRect(rect, fDegrade, fDegrade, paint);
        paint.setStyle(Paint.Style.FILL);

        // The border below is drawn unclipped and inset by half its stroke, so it stays inside the
        // view.
        canvas.restoreToCount(save);

        // Thin translucent white border around the button.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, w * 0.03f));
        setPaintColor(0x33FFFFFF);
        float m = paint.getStrokeWidth() / 2f;
        rect.set(m, m, w - m, h - m);
        canvas.drawRoundRect(rect, cornerBtn, cornerBtn, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false when nothing can scroll lets the touch go to other handlers.
        if (!haceFalta()) return false;
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                int track = getHeight();
                if (track <= 0) return true;
                float nLen = (float) (track * viewportSize) / contentSize;
                float maxNLen = track - nLen;
                if (maxNLen <= 0) return true;
                int max = Math.max(0, contentSize - viewportSize);
                if (action == MotionEvent.ACTION_DOWN) {
                    dragging = true;
                    // Keeps ancestors, such as a scroll view, from taking over the drag until UP
                    // or CANCEL arrives.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    float nTop = Math.max(0f, Math.min(maxNLen, (max > 0 ? (float) scrollPos / max : 0f) * maxNLen));
                    float nBot = nTop + nLen;
                    float y = ev.getY();
                    // A press inside the window only records its grab point and does not move the
                    // content.
                    if (y >= nTop && y <= nBot) {
                        // Pressed on the visible window: only remember the grab point.
                        dragOffset = y - nTop;
                        return true;
                    }
                    // A press outside the window centers it under the finger and falls through to
                    // the move code, so the content jumps at once.
                    dragOffset = nLen / 2f;
                }
                float nTop = ev.getY() - dragOffset;
                nTop = Math.max(0f, Math.min(maxNLen, nTop));
                // Inverse of the drawing map. With track 300, nLen 75 and maxNLen 225, a finger at
                // 150 after a centered grab gives nTop 112.5 and frac 0.5, which for max 1500
                // gives pos 750.
                float frac = maxNLen > 0 ? nTop / maxNLen : 0f;
                int pos = Math.round(max * frac);
                // Stored directly rather than through ponPosicion. The listener is told on each
                // DOWN outside the window and on each MOVE, even when the value is unchanged.
                scrollPos = pos;
                invalidate();
                if (listener != null) listener.mueveA(pos);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            }
        }
        // Any other action goes to the default View handling.
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the cached pixels; if the view is drawn again, ensureBitmap rebuilds them.
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }

    public void ponOyente(AlMover l) { this.listener = l; }
}
