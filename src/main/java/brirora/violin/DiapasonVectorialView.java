/*
 * Draws a violin-like instrument on an Android Canvas in two layers. The static scene is painted
 * once into an ARGB bitmap and reused until the view size, anchoViolin, factorMastil or the style
 * changes. That scene holds the wall, optional floor planks, spotlight, vignette, body,
 * fingerboard, peg box, pegs and string shadows. The four strings are repainted over that bitmap
 * on every onDraw, so toggling vibration only costs a string redraw. Vertical positions are
 * fractions of a height equal to anchoViolin × 3.2157362, horizontal ones are fractions of
 * anchoViolin, and the neck layer is scaled horizontally around the view centre by factorMastil.
 * Every helper shares one Paint field, and grain patterns come from fixed-seed generators, so
 * repeated cache rebuilds with the same inputs produce identical pixels.
 */
package brirora.violin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import utilidades.ConstantesYBancos;

/**
 * Vista que dibuja el diapasón, el cuerpo, el puente, las clavijas y las cuerdas
 * con Canvas. El fondo se guarda en un bitmap de caché; las cuerdas se pintan
 * en cada onDraw.
 */
public class DiapasonVectorialView extends View {

    // ── Grosor base de cada cuerda ─────────────────────────
    private static final float[] ratiosGrosorCuerdas = {0.0145f, 0.0118f, 0.0096f, 0.0078f};

    // ── Estado público ────────────────────────────────────
    private EstiloInstrumento estilo = EstiloInstrumento.VIOLIN;
    /**
     * Instrument width in pixels; it stays 0 until set, and onDraw then adopts the view width and
     * writes it back here.
     */
    private float anchoViolin;
    /**
     * Horizontal scale of the neck layer; the setter keeps it in [0.20, 1], and 1 means
     * beginScaledCanvas applies no scale.
     */
    private float factorMastil = 1f;
    /**
     * One flag per string index 0–3; a set flag makes drawString paint that string at alpha 199
     * instead of 255.
     */
    private final boolean[] vibrando = new boolean[4];

    // ── Estado interno ────────────────────────────────────
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // ── Caché bitmap ──────────────────────────────────────
    private Bitmap cacheBitmap;
    /**
     * Inputs the cached bitmap was drawn with; updateCache compares them against the live fields
     * using the same tolerances as the setters (0.5 px for width, 0.005 for the neck factor).
     */
    private int cachedWidth;
    private int cachedHeight;
    private float cachedAncho;
    private float cachedFactorMastil;
    private EstiloInstrumento cachedEstilo;

    public DiapasonVectorialView(Context context) { super(context); }
    public DiapasonVectorialView(Context context, AttributeSet attrs) { super(context, attrs); }
    public DiapasonVectorialView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    // ═══════════════════════════════════════════════════════════════════════
    //  API pública
    // ═══════════════════════════════════════════════════════════════════════

    public void setEstilo(EstiloInstrumento e) {
        // A null style is ignored and the same style is a no-op; otherwise the cache is dropped
        // because every background colour comes from the style.
        if (e != null && e != estilo) { estilo = e; recycleCache(); invalidate(); }
    }

    public void setAnchoViolin(float a) {
        // Changes under half a pixel are ignored, so moving from 400.0 to 400.3 neither rebuilds
        // the bitmap nor redraws.
        if (Math.abs(a - anchoViolin) < 0.5f) return;
        anchoViolin = a;
        recycleCache();
        invalidate();
    }

    /**
     * Factor de escala horizontal del mástil, limitado entre 0.20 y 1.0.
     */
    public void setFactorMastil(float f) {
        // Clamping example: 1.4 becomes 1.0 and 0.1 becomes 0.20; the clamped value is what gets
        // compared and stored.
        float clamped = Math.max(0.20f, Math.min(1f, f));
        // Uses the same 0.005 tolerance as updateCache, so a change the setter ignores would not
        // have forced a rebuild either.
        if (Math.abs(clamped - factorMastil) < 0.005f) return;
        factorMastil = clamped;
        recycleCache();
        invalidate();
    }

    /**
     * Only invalidates and never drops the cache, because strings are drawn outside the cached
     * bitmap.
     */
    public void setCuerdaVibrando(int i, boolean vibra) {
        // Out-of-range indices are ignored, and setting the state a string already has triggers no
        // redraw.
        if (i >= 0 && i < vibrando.length && vibrando[i] != vibra) {
            vibrando[i] = vibra;
            invalidate();
        }
    }

    /**
     * Clears every flag but invalidates at most once, and only when at least one string was
     * vibrating.
     */
    public void apagaVibraciones() {
        boolean cambio = false;
        for (int i = 0; i < vibrando.length; i++) {
            if (vibrando[i]) { vibrando[i] = false; cambio = true; }
        }
        if (cambio) invalidate();
    }

    /** Devuelve el ancho del violín actual en píxeles. */
    public float getAnchoViolin() { return anchoViolin; }

    /** Devuelve el EstiloInstrumento actualmente asignado. */
    public EstiloInstrumento getEstilo() { return estilo; }

    // ═══════════════════════════════════════════════════════════════════════
    //  Dibujo principal
    // ═══════════════════════════════════════════════════════════════════════

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // A zero-sized view draws nothing; this also keeps Bitmap.createBitmap from being called
        // with a zero dimension, which it rejects.
        if (w <= 0 || h <= 0) return;
        // Without an explicit width the instrument fills the view; storing it makes later setters
        // and the cache compare against this value.
        if (anchoViolin <= 0) anchoViolin = w;

        // After this call the bitmap is either valid for the current inputs or null after an
        // OutOfMemoryError, in which case the body is painted straight onto the canvas this frame.
        updateCache(w, h);
        if (cacheBitmap != null) canvas.drawBitmap(cacheBitmap, 0, 0, null);
        else drawBody(canvas, w, h);

        // Strings pass through the same horizontal neck scale as the cached fretboard so they stay
        // aligned with it; the save opened here is closed by the restore below.
        beginScaledCanvas(canvas, w);
        // Fixed at four, matching the sizes of ratiosGrosorCuerdas and vibrando.
        for (int i = 0; i < 4; i++) {
            drawString(canvas, w, h, i, vibrando[i]);
        }
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size makes the cached bitmap the wrong dimensions, so it is released and rebuilt
        // on the next onDraw.
        recycleCache();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the bitmap memory while detached; the next onDraw after reattaching rebuilds
        // it.
        recycleCache();
    }

    private void updateCache(int w, int h) {
        // A hit needs a bitmap that exists and was not recycled, plus matching size, width, neck
        // factor and style.
        if (cacheBitmap != null && !cacheBitmap.isRecycled()
                && cachedWidth == w && cachedHeight == h
                && Math.abs(cachedAncho - anchoViolin) < 0.5f
                && Math.abs(cachedFactorMastil - factorMastil) < 0.005f
                && cachedEstilo == estilo) {
            return;
        }

        // The old bitmap is recycled before allocating the new one, so two full-size bitmaps are
        // not held at once.
        recycleCache();
        try {
            // Rebuild time is measured only to be logged below.
            long t0 = android.os.SystemClock.elapsedRealtime();
            cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawBody(new Canvas(cacheBitmap), w, h);
            // The cached inputs are recorded only after drawBody finishes on the new bitmap.
            cachedWidth = w;
            cachedHeight = h;
            cachedAncho = anchoViolin;
            cachedFactorMastil = factorMastil;
            cachedEstilo = estilo;
            ConstantesYBancos.Logg("violin vectorial: cache " + w + "x" + h
                    + " en " + (android.os.SystemClock.elapsedRealtime() - t0) + " ms");
        } catch (OutOfMemoryError e) {
            // With a null cache onDraw paints the body directly each frame, and every later onDraw
            // tries the allocation again.
            cacheBitmap = null;
        }
    }

    /**
     * Safe to call repeatedly; after the first call the field is null and later calls do nothing.
     */
    private void recycleCache() {
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
            cacheBitmap = null;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Composición: cuerpo + diapasón + puente + sombras de cuerdas
    // ═══════════════════════════════════════════════════════════════════════

    private void drawBody(Canvas canvas, int w, int h) {
        // Proporción real del violín: alto = ancho × 3.2157
        final float altoTabla = 3.2157362f;
        // Worked example: ancho 400 gives alto ≈ 1286.3 px, and with w = 1080 the instrument
        // starts at x0 = 340, centring it horizontally.
        float ancho = anchoViolin;
        float alto = altoTabla * ancho;
        float x0 = (w - ancho) / 2f;

        // The background spans the whole view unscaled; only what follows is affected by the neck
        // scale.
        drawBodyBackground(canvas, w, h, ancho, alto, x0);
        // Nested saves: this outer scaled save is closed by the final restore, and the inner
        // translate by x0 is closed earlier, before the string tails.
        beginScaledCanvas(canvas, w);

        canvas.save();
        canvas.translate(x0, 0);

        // Fingerboard and peg box use instrument-local x (0..ancho), which is why they are drawn
        // inside the translate by x0.
        drawFretboard(canvas, ancho, alto);
        drawBridge(canvas, ancho, alto);

        canvas.restore();

        // String tails are drawn after the inner restore because computeStringX adds its own
        // centring offset (w − ancho)/2.
        for (int i = 0; i < 4; i++) {
            drawStringTail(canvas, w, h, i);
        }

        canvas.restore();
    }

    private void drawBodyBackground(Canvas canvas, int w, int h, float ancho, float alto, float x0) {
        paint.reset();
        paint.setAntiAlias(true);
        // Horizon line at 64.5% of the instrument height; with alto 1286.3 it sits at about 829.7
        // px and splits wall from floor.
        float horizonte = alto * 0.645f;

        // Fondo general de pared
        applyShader(new LinearGradient(0, 0, 0, horizonte, new int[]{
                estilo.paredArriba,
                estilo.paredArriba,
                estilo.paredMedia,
                estilo.paredAbajo
        }, new float[]{0f, 0.4f, 0.72f, 1f}, Shader.TileMode.CLAMP));
        // The gradient clamps, so the area below the horizon keeps paredAbajo before the floor
        // tint covers it.
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);

        // Floor tint: paredAbajo with alpha 0.85, which is 216 out of 255.
        paint.setColor(withAlpha(estilo.paredAbajo, 0.85f));
        canvas.drawRect(0, horizonte, w, h, paint);

        // Planks are painted as full-height vertical strips over both wall and floor.
        if (estilo.fondoTarima) {
            drawFloorPlanks(canvas, w, h, ancho, horizonte);
        }

        if (estilo.foco > 0f) {
            // The light centre sits above the top edge at −10% of the horizon, with a radius of at
            // least 90% of the view width.
            float fy = -horizonte * 0.10f;
            float fw = Math.max(w * 0.9f, horizonte * 0.95f);
            applyShader(new RadialGradient(
                    w / 2f, fy,
                    fw,
                    new int[]{
                            withAlpha(estilo.colorFoco, estilo.foco),
                            withAlpha(estilo.colorFoco, estilo.foco * 0.4f),
                            0
                    },
                    new float[]{0f, 0.4f, 1f},
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
        }

        // Darkens both side edges, fading to fully transparent at the centre.
        if (estilo.vineta > 0f) {
            applyShader(new LinearGradient(0, 0, w, 0, new int[]{
                    blackWithAlpha(estilo.vineta),
                    blackWithAlpha(estilo.vineta * 0.25f),
                    0,
                    blackWithAlpha(estilo.vineta * 0.25f),
                    blackWithAlpha(estilo.vineta)
            }, new float[]{0f, 0.16f, 0.5f, 0.84f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
        }

        // The body is centred on the view centre w/2; its half-width ai is anchoCuerpo × ancho.
        float mid = w / 2f;
        float ai = estilo.anchoCuerpo * ancho;
        float hombro = estilo.hombro * alto;
        // buildBodyPath returns only the open top edge, so it is extended down to the bottom of
        // the view and closed here.
        Path bodyPath = buildBodyPath(w, ancho, alto, horizonte, 0f);
        bodyPath.lineTo(mid + ai, h);
        bodyPath.lineTo(mid - ai, h);
        bodyPath.close();

        // Soft drop shadow shifted left and slightly down behind the body.
        drawBlurredPath(canvas, bodyPath, -ancho * 0.014f, alto * 0.004f, ancho * 0.045f, blackWithAlpha(0.34f));

        paint.reset();
        paint.setAntiAlias(true);
        applyShader(new LinearGradient(0, horizonte, 0, alto, new int[]{
                estilo.cuerpoAlto,
                estilo.cuerpoMedio,
                estilo.cuerpoBajo,
                estilo.cuerpoPie
        }, new float[]{0f, 0.3f, 0.72f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(bodyPath, paint);
        paint.setShader(null);

        canvas.save();
        // Grain is clipped to the body rectangle below the shoulder line, so strands that start
        // higher only show from that line down.
        canvas.clipRect(mid - ai, horizonte + hombro, mid + ai, h);
        // A fixed seed gives the same grain on every rebuild.
        LcgRandom rng = new LcgRandom(20260828L);
        paint.setStyle(Paint.Style.STROKE);
        // The strand count scales with body width, for example anchoCuerpo 0.5 gives 90 strands.
        int vetas = (int) (estilo.anchoCuerpo * 180);
        for (int i = 0; i < vetas; i++) {
            // Start x is spread uniformly across the body width [mid − ai, mid + ai).
            float xt = rng.nextFloat() * 2f * ai + (mid - ai);
            float xb = xt + (rng.nextFloat() - 0.5f) * ancho * 0.05f;
            float c1 = xt + (rng.nextFloat() - 0.5f) * ancho * 0.03f;
            float c2 = xt + (rng.nextFloat() - 0.5f) * ancho * 0.03f;
            Path veta = new Path();
            // shoulderOffset minus hombro puts the start at the horizon for flat shoulders, and
            // lower on sloped shoulders toward the body edges.
            veta.moveTo(xt, shoulderOffset(xt, w, ancho, alto, horizonte) - hombro);
            float altoVeta = h - horizonte;
            veta.cubicTo(c1, horizonte + 0.5f * altoVeta, c2, horizonte + altoVeta * 0.8f, xb, h);
            // About 40% of strands are light (nextFloat above 0.6) and the rest are dark.
            boolean claro = rng.nextFloat() > 0.6f;
            paint.setColor(claro
                    ? whiteWithAlpha(0.03f + rng.nextFloat() * 0.05f)
                    : blackWithAlpha(0.05f + rng.nextFloat() * 0.10f));
            paint.setStrokeWidth((0.0012f + rng.nextFloat() * 0.0042f) * ancho);
            canvas.drawPath(veta, paint);
        }
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);

        // Diagonal sheen across the body, transparent at both gradient ends.
        applyShader(new LinearGradient(mid - ancho * 0.6f, horizonte, mid + ancho * 0.2f, h, new int[]{
                0, whiteWithAlpha(0.06f), whiteWithAlpha(0.09f), whiteWithAlpha(0.03f), 0
        }, new float[]{0.15f, 0.38f, 0.48f, 0.58f, 0.8f}, Shader.TileMode.CLAMP));
        canvas.drawPath(bodyPath, paint);
        paint.setShader(null);

        // Darkens both body sides, leaving the middle 48% of the width clear.
        applyShader(new LinearGradient(mid - ai, 0, mid + ai, 0, new int[]{
                blackWithAlpha(0.38f), 0, 0, blackWithAlpha(0.38f)
        }, new float[]{0f, 0.26f, 0.74f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(bodyPath, paint);
        paint.setShader(null);

        paint.reset();
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(blackWithAlpha(0.30f));
        paint.setStrokeWidth(ancho * 0.022f);
        // A blurred dark stroke of the outline, shifted up by 1% of the width, acts as a rim
        // shadow.
        paint.setMaskFilter(createBlurMask(Math.max(1f, ancho * 0.016f)));
        canvas.drawPath(buildOutlinePath(w, ancho, alto, horizonte, -ancho * 0.010f), paint);
        paint.setMaskFilter(null);

        // Four outline strokes, each shifted further down and alternating light and dark, give a
        // layered edge; they rely on the STROKE style set above.
        drawStrokeOutline(canvas, w, ancho, alto, horizonte, ancho * 0.004f,
                whiteWithAlpha(0.26f), Math.max(1.4f, ancho * 0.009f));
        drawStrokeOutline(canvas, w, ancho, alto, horizonte, ancho * 0.016f,
                blackWithAlpha(0.34f), Math.max(1f, ancho * 0.0075f));
        drawStrokeOutline(canvas, w, ancho, alto, horizonte, ancho * 0.026f,
                whiteWithAlpha(0.14f), Math.max(0.7f, ancho * 0.0038f));
        drawStrokeOutline(canvas, w, ancho, alto, horizonte, ancho * 0.034f,
                blackWithAlpha(0.45f), Math.max(0.7f, ancho * 0.0042f));

        // The neck path is in instrument-local x, so its shadows are offset by x0 and drawn in
        // scaled space to sit under the scaled fingerboard.
        Path neck = buildNeckPath(ancho, alto);
        beginScaledCanvas(canvas, w);
        drawBlurredPath(canvas, neck, x0, alto * 0.004f, ancho * 0.055f, blackWithAlpha(0.34f));
        drawBlurredPath(canvas, neck, x0 - ancho * 0.012f, alto * 0.003f, ancho * 0.028f, blackWithAlpha(0.30f));
        drawBlurredPath(canvas, neck, x0 - ancho * 0.005f, alto * 0.0015f, ancho * 0.011f, blackWithAlpha(0.52f));
        canvas.restore();
    }

    /**
     * Scales only horizontally around x = w/2 and always saves, so every call needs a matching
     * restore even when the factor is 1.
     */
    private void beginScaledCanvas(Canvas canvas, int w) {
        canvas.save();
        if (factorMastil != 1f) {
            canvas.scale(factorMastil, 1f, w / 2f, 0);
        }
    }

    /**
     * Draws, in instrument-local coordinates, the peg box, its head and pedestal, the inner
     * recess, the peg holes and bases, the side walls, the pegs, a cross bar and a shadow band.
     */
    private void drawBridge(Canvas canvas, float ancho, float alto) {
        final float PUENTE_Y0 = 0.0836622f;
        final float PUENTE_Y1 = 0.0876622f;
        final float GROSOR_RELATIVO = 0.05f;
        final float PUENTE_Y_PEDESTAL = -0.09313338f;
        final float PUENTE_Y_CABEZA = -0.13070244f;

        // Caja del ronquillo.
        Path caja = new Path();
        // Negative y fractions lie above the view's top edge, so the top of the box quad is cut
        // off by the view bounds.
        caja.moveTo(GeoViolin.xCajaIzq(PUENTE_Y0) * ancho, PUENTE_Y1 * alto);
        caja.lineTo(GeoViolin.xCajaIzq(-0.14680347f) * ancho, -0.14680347f * alto);
        caja.lineTo(GeoViolin.xCajaDer(-0.14680347f) * ancho, -0.14680347f * alto);
        caja.lineTo(GeoViolin.xCajaDer(PUENTE_Y0) * ancho, PUENTE_Y1 * alto);
        caja.close();

        drawBlurredPath(canvas, caja, 0, 0, ancho * GROSOR_RELATIVO, blackWithAlpha(0.28f));
        drawBlurredPath(canvas, caja, -ancho * 0.016f, alto * 0.001f, ancho * 0.025f, blackWithAlpha(0.30f));

        // cx and halfW are fractions of ancho measured at pedestal height; the head and pedestal
        // are sized from them.
        float cx = (GeoViolin.xCajaIzq(PUENTE_Y_PEDESTAL) + GeoViolin.xCajaDer(PUENTE_Y_PEDESTAL)) / 2f;
        float halfW = (GeoViolin.xCajaDer(PUENTE_Y_PEDESTAL) - GeoViolin.xCajaIzq(PUENTE_Y_PEDESTAL)) / 2f;

        // Cabeza del puente.
        paint.reset();
        paint.setAntiAlias(true);
        applyShader(new LinearGradient(0, PUENTE_Y_CABEZA * alto, 0, PUENTE_Y_PEDESTAL * alto, new int[]{
                withAlpha(estilo.cajaMadera, 0.75f),
                grayColor(0.06f)
        }, null, Shader.TileMode.CLAMP));
        // The head is 2% wider than the box at pedestal height and rounded with a radius of half
        // its half-width.
        canvas.drawRoundRect(new RectF((cx - halfW * 1.02f) * ancho,
                        PUENTE_Y_CABEZA * alto,
                        (cx + halfW * 1.02f) * ancho,
                        -0.08776637f * alto),
                halfW * 0.5f * ancho, 0.016101027f * alto, paint);
        paint.setShader(null);

        // Pedestal.
        Path pedestal = new Path();
        // Closed quadratic arch; its flat side is the chord between the two endpoints.
        pedestal.moveTo((cx - halfW * 0.86f) * ancho, -0.091133386f * alto);
        pedestal.quadTo(cx * ancho, -0.13714285f * alto, (cx + halfW * 0.86f) * ancho, -0.091133386f * alto);
        pedestal.close();
        applyShader(new LinearGradient(0, -0.13714285f * alto, 0, -0.08913338f * alto, new int[]{
                estilo.cajaMadera, grayColor(0.16f), blackWithAlpha(0.95f)
        }, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(pedestal, paint);
        paint.setShader(null);

        canvas.save();
        // The clip keeps the cross-shading gradient inside the arch.
        canvas.clipPath(pedestal);
        applyShader(new LinearGradient((cx - halfW * 0.86f) * ancho, 0,
                (cx + halfW * 0.86f) * ancho, 0, new int[]{
                blackWithAlpha(0.55f), 0, whiteWithAlpha(0.08f), 0, blackWithAlpha(0.55f)
        }, new float[]{0f, 0.34f, 0.48f, 0.64f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(pedestal, paint);
        paint.setShader(null);
        canvas.restore();

        // Línea sutil donde el pedestal se une a la cabeza.
        Path linea = new Path();
        linea.moveTo((cx - halfW * 0.80f) * ancho, -0.09420679f * alto);
        linea.quadTo(cx * ancho, -0.13499606f * alto, (cx + halfW * 0.80f) * ancho, -0.09420679f * alto);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(whiteWithAlpha(0.22f));
        paint.setStrokeWidth(Math.max(0.7f, ancho * 0.0028f));
        canvas.drawPath(linea, paint);
        paint.setStyle(Paint.Style.FILL);

        // Inner recess between the two hollow edges, from pedestal height down to PUENTE_Y0.
        Path hueco = new Path();
        hueco.moveTo(GeoViolin.xHuecoIzq(PUENTE_Y_PEDESTAL) * ancho, PUENTE_Y_PEDESTAL * alto);
        hueco.lineTo(GeoViolin.xHuecoDer(PUENTE_Y_PEDESTAL) * ancho, PUENTE_Y_PEDESTAL * alto);
        hueco.lineTo(GeoViolin.xHuecoDer(PUENTE_Y0) * ancho, PUENTE_Y0 * alto);
        hueco.lineTo(GeoViolin.xHuecoIzq(PUENTE_Y0) * ancho, PUENTE_Y0 * alto);
        hueco.close();
        applyShader(new LinearGradient(0, PUENTE_Y_PEDESTAL * alto, 0, PUENTE_Y0 * alto, new int[]{
                withAlpha(estilo.cajaMadera, 0.75f),
                grayColor(0.085f),
                grayColor(0.13f)
        }, new float[]{0f, 0.3f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(hueco, paint);
        paint.setShader(null);

        // For each peg: a dark blurred hole, a shaded base, clipped wood grain and a shade that
        // depends on height.
        for (int i = 0; i < GeoViolin.CLAVIJAS_PX.length; i++) {
            float yc = GeoViolin.yClavija(i);
            float sz = clavijaSize(yc, alto);
            float cy = yc * alto;
            float cx0 = GeoViolin.xHuecoIzq(yc) * ancho;
            float cx1 = GeoViolin.xHuecoDer(yc) * ancho;

            // Hueco oscuro de la clavija.
            Path hueco2 = new Path();
            // The hole extends sz beyond the recess on both sides and sits from 0.3 sz to 1.5 sz
            // below the peg centre.
            hueco2.addRect(cx0 - sz, cy + sz * 0.3f, cx1 + sz,
                    cy + sz * 1.5f, Path.Direction.CW);
            drawBlurredPath(canvas, hueco2, 0f, 0f, Math.max(1f, sz * 0.6f), blackWithAlpha(0.80f));

            // Base de la clavija.
            float bLeft = GeoViolin.xCajaIzq(yc) * ancho;
            float bRight = GeoViolin.xCajaDer(yc) * ancho;
            RectF r = new RectF(bLeft, cy - sz / 2f, bRight, cy + sz / 2f);
            paint.reset();
            paint.setAntiAlias(true);
            paint.setShader(createClavijaGradient(cy, sz));
            canvas.drawRoundRect(r, sz * 0.18f, sz * 0.18f, paint);
            paint.setShader(null);

            canvas.save();
            Path pclip = new Path();
            pclip.addRoundRect(r, sz * 0.18f, sz * 0.18f, Path.Direction.CW);
            canvas.clipPath(pclip);
            // The seed differs per peg (776699 + i × 4441) so every base has its own grain;
            // mechanical styles skip the grain entirely.
            drawWoodGrain(canvas, 776699L + i * 4441L, 9, 0.22f, 0.10f, bLeft, bRight, cy, sz);
            canvas.restore();

            // Sombra fina al pie para asentar la clavija.
            paint.setColor(blackWithAlpha(clavijaShade(yc)));
            canvas.drawRoundRect(r, sz * 0.40f, sz * 0.40f, paint);
        }

        // Two side walls lie between the outer box edge and the recess edge; the right wall
        // mirrors the left wall's colours and stop positions.
        for (boolean izquierda : new boolean[]{true, false}) {
            Path s = new Path();
            if (izquierda) {
                s.moveTo(GeoViolin.xCajaIzq(PUENTE_Y_PEDESTAL) * ancho, PUENTE_Y_PEDESTAL * alto);
                s.lineTo(GeoViolin.xHuecoIzq(PUENTE_Y_PEDESTAL) * ancho, PUENTE_Y_PEDESTAL * alto);
                s.lineTo(GeoViolin.xHuecoIzq(PUENTE_Y0) * ancho, PUENTE_Y0 * alto);
                s.lineTo(GeoViolin.xCajaIzq(PUENTE_Y0) * ancho, PUENTE_Y0 * alto);
            } else {
                s.moveTo(GeoViolin.xHuecoDer(PUENTE_Y_PEDESTAL) * ancho, PUENTE_Y_PEDESTAL * alto);
                s.lineTo(GeoViolin.xCajaDer(PUENTE_Y_PEDESTAL) * ancho, PUENTE_Y_PEDESTAL * alto);
                s.lineTo(GeoViolin.xCajaDer(PUENTE_Y0) * ancho, PUENTE_Y0 * alto);
                s.lineTo(GeoViolin.xHuecoDer(PUENTE_Y0) * ancho, PUENTE_Y0 * alto);
            }
            s.close();

            float xSideStart = (izquierda ? GeoViolin.xCajaIzq(PUENTE_Y0) : GeoViolin.xHuecoDer(PUENTE_Y0)) * ancho;
            float xSideEnd = (izquierda ? GeoViolin.xHuecoIzq(PUENTE_Y0) : GeoViolin.xCajaDer(PUENTE_Y0)) * ancho;

            paint.reset();
            paint.setAntiAlias(true);
            applyShader(new LinearGradient(xSideStart, 0, xSideEnd, 0, izquierda
                    ? new int[]{estilo.cajaMadera, estilo.cajaClara, estilo.cajaSombra}
                    : new int[]{estilo.cajaSombra, estilo.cajaClara, estilo.cajaMadera},
                    izquierda ? new float[]{0f, 0.38f, 1f} : new float[]{0f, 0.62f, 1f},
                    Shader.TileMode.CLAMP));
            canvas.drawPath(s, paint);
            paint.setShader(null);

            // Each side uses its own fixed seed, so the two walls carry different but stable
            // grain.
            LcgRandom rngS = new LcgRandom(izquierda ? 20260913L : 87654321L);
            canvas.save();
            canvas.clipPath(s);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setMaskFilter(createBlurMask(Math.max(1f, ancho * 0.0035f)));

            // Vetas onduladas a lo largo de cada lateral.
            for (int v = 0; v < 9; v++) {
                // Per strand: position across the wall 0.08–0.92, wobble amplitude, phase up to
                // about 2π, frequency and a slight skew.
                float t0 = 0.08f + rngS.nextFloat() * 0.84f;
                float amp = (rngS.nextFloat() * 0.9f + 0.4f) * ancho * 0.006f;
                float phase = rngS.nextFloat() * 6.283f;
                float freq = 1.6f + rngS.nextFloat() * 2.2f;
                float skew = (rngS.nextFloat() - 0.5f) * 0.1f;
                Path vPath = new Path();
                int steps = 18;
                for (int si = 0; si <= steps; si++) {
                    float t = si / (float) steps;
                    // yy spans from −0.09313338 to about 0.0836622, that is from pedestal height
                    // to PUENTE_Y0, in 18 steps.
                    float yy = PUENTE_Y_PEDESTAL + 0.17679557f * t;
                    float xL = izquierda ? GeoViolin.xCajaIzq(yy) : GeoViolin.xHuecoDer(yy);
                    float xRr = izquierda ? GeoViolin.xHuecoIzq(yy) : GeoViolin.xCajaDer(yy);
                    // Clamping ct to [0.02, 0.98] keeps each strand inside the wall width even
                    // after skew.
                    float ct = Math.max(0.02f, Math.min(0.98f, t0 + (t - 0.5f) * skew));
                    float xx = (xL + (xRr - xL) * ct) * ancho;
                    float tf = t * freq;
                    // Two summed sines, the second faster and with a t² term, make the wobble
                    // irregular along the length.
                    float px = (float) (Math.sin(tf + phase) * amp
                            + Math.sin(tf * 2.7f + phase * 1.7f + t * t * 4f) * (amp * 0.45f));
                    if (si == 0) vPath.moveTo(xx + px, yy * alto);
                    else vPath.lineTo(xx + px, yy * alto);
                }
                boolean clara = rngS.nextFloat() > 0.6f;
                int c = clara
                        ? whiteWithAlpha(0.05f + rngS.nextFloat() * 0.06f)
                        : blackWithAlpha(0.07f + rngS.nextFloat() * 0.11f);
                // The stroke gradient fades to transparent over the first and last 18% of the wall
                // height.
                applyShader(new LinearGradient(0, PUENTE_Y_PEDESTAL * alto, 0, PUENTE_Y0 * alto, new int[]{
                        0, c, c, 0
                }, new float[]{0f, 0.18f, 0.82f, 1f}, Shader.TileMode.CLAMP));
                paint.setStrokeWidth(Math.max(0.8f, ancho * (0.0025f + rngS.nextFloat() * 0.0055f)));
                canvas.drawPath(vPath, paint);
            }
            paint.setShader(null);
            paint.setMaskFilter(null);
            paint.setStrokeCap(Paint.Cap.BUTT);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
        }

        // Pegs are drawn after the walls so they overlap them; the style picks the metal or the
        // wooden version.
        for (int i = 0; i < GeoViolin.CLAVIJAS_PX.length; i++) {
            if (this.estilo.clavijasMecanicas) drawMechanicalPeg(canvas, ancho, alto, i);
            else drawClavija(canvas, ancho, alto, i);
        }

        // Thin bar across the box width between fractions 0.0784622 and 0.084862195 of the height.
        Path bar = new Path();
        bar.moveTo(GeoViolin.xCajaIzq(0.0784622f) * ancho, 0.0784622f * alto);
        bar.lineTo(GeoViolin.xCajaDer(0.0784622f) * ancho, 0.0784622f * alto);
        bar.lineTo(GeoViolin.xCajaDer(0.084862195f) * ancho, 0.084862195f * alto);
        bar.lineTo(GeoViolin.xCajaIzq(0.084862195f) * ancho, 0.084862195f * alto);
        bar.close();

        paint.reset();
        paint.setAntiAlias(true);
        applyShader(new LinearGradient(0, 0.0784622f * alto, 0, 0.084862195f * alto, new int[]{
                withAlpha(estilo.cajaSombra, 0.55f),
                estilo.cajaClara,
                estilo.cajaMadera,
                estilo.cajaSombra
        }, new float[]{0f, 0.24f, 0.62f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(bar, paint);
        paint.setShader(null);

        canvas.save();
        canvas.clipPath(bar);
        LcgRandom rCajon = new LcgRandom(31415926L);
        paint.setStyle(Paint.Style.STROKE);
        // 26 almost vertical grain lines; the bottom end moves up to ±0.002 of ancho from the top
        // end.
        for (int i = 0; i < 26; i++) {
            float rt = rCajon.nextFloat();
            float rtx = GeoViolin.xCajaIzq(0.0784622f)
                    + rt * (GeoViolin.xCajaDer(0.0784622f) - GeoViolin.xCajaIzq(0.0784622f));
            float bx = rtx + (rCajon.nextFloat() - 0.5f) * 0.004f;
            boolean clR = rCajon.nextFloat() > 0.55f;
            paint.setColor(clR
                    ? whiteWithAlpha(0.05f + rCajon.nextFloat() * 0.07f)
                    : blackWithAlpha(0.06f + rCajon.nextFloat() * 0.12f));
            paint.setStrokeWidth(Math.max(0.4f, ancho * (0.0008f + rCajon.nextFloat() * 0.0026f)));
            canvas.drawLine(rtx * ancho, 0.0784622f * alto, bx * ancho, 0.084862195f * alto, paint);
        }
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);

        // Blurred dark band just below PUENTE_Y0 across the box width.
        Path cuerdaClip = new Path();
        cuerdaClip.addRect(GeoViolin.xCajaIzq(PUENTE_Y0) * ancho, PUENTE_Y0 * alto,
                GeoViolin.xCajaDer(PUENTE_Y0) * ancho, 0.0916622f * alto,
                Path.Direction.CW);
        drawBlurredPath(canvas, cuerdaClip, 0f, 0f, Math.max(1f, ancho * 0.016f), blackWithAlpha(0.34f));
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  drawStringTail
    //  Sombra difuminada de cada cuerda y de sus tramos junto a la clavija
    // ═══════════════════════════════════════════════════════════════════════
    private void drawStringTail(Canvas canvas, int w, int h, int idx) {
        // Draws one string's blurred shadow in scaled but untranslated space; computeStringX
        // supplies the centring offset.
        final float altoTabla = 3.2157362f;
        float ancho = anchoViolin;
        float alto = altoTabla * ancho;

        float grosorBase = ratiosGrosorCuerdas[idx] * ancho;
        // Example: ancho 400 and string 0 give 0.0145 × 400 = 5.8 px before the style multiplier.
        float g = grosorBase * this.estilo.grosorCuerdas;

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(blackWithAlpha(0.5f));
        paint.setStrokeWidth(g);
        paint.setMaskFilter(createBlurMask(Math.max(1f, g * 0.8f)));

        float yClavija = pegTopY(idx);
        // Height fraction of the view's bottom edge, so the string reaches the bottom whatever the
        // view height.
        float yFinal = h / alto;
        Path linea = new Path();
        // The offset grows from (0.6 g, 0.3 g) at the peg to (2.6 g, 1.3 g) at the bottom,
        // spreading the shadow further from the string.
        linea.moveTo(computeStringX(idx, yClavija, w, ancho) + g * 0.6f,
                yClavija * alto + g * 0.3f);
        linea.lineTo(computeStringX(idx, yFinal, w, ancho) + g * 2.6f,
                yFinal * alto + g * 1.3f);
        canvas.drawPath(linea, paint);

        canvas.save();
        // The two short segments beside the peg get a fixed shadow offset of (0.9 g, 0.5 g).
        canvas.translate(g * 0.9f, g * 0.5f);
        Path[] pathPares = buildStringPaths(idx, w, h, ancho, alto);
        for (Path p : pathPares) {
            canvas.drawPath(p, paint);
        }
        canvas.restore();

        paint.setMaskFilter(null);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  drawFretboard
    // ═══════════════════════════════════════════════════════════════════════
    private void drawFretboard(Canvas canvas, float ancho, float alto) {
        // The same limits are hard-coded in buildNeckPath, so both must change together.
        final float Y_TOP = 0.0842f;
        final float Y_BOT = 0.9645f;
        float top = Y_TOP * alto;
        float bot = Y_BOT * alto;

        Path tabla = buildNeckPath(ancho, alto);

        paint.reset();
        paint.setAntiAlias(true);
        applyShader(new LinearGradient(0, 0, 0, alto, new int[]{
                withAlpha(estilo.maderaMedia, 0.80f),
                estilo.maderaMedia,
                estilo.maderaMedia,
                estilo.maderaOscura
        }, new float[]{0f, 0.22f, 0.72f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(tabla, paint);
        paint.setShader(null);

        int start = (int) Math.floor(top);
        int clip = (int) Math.ceil(bot);
        // Band height keeps the loop to about 1500 rows: a 1133 px span gives rowH 1, a 3000 px
        // span gives 2.
        int rowH = Math.max(1, (clip - start) / 1500);
        // The gradient is defined over a unit width and stretched to each row's width by the local
        // matrix below.
        Shader gShader = new LinearGradient(0, 0, 1, 0, new int[]{
                blackWithAlpha(0.80f),
                blackWithAlpha(0.62f),
                blackWithAlpha(0.42f),
                blackWithAlpha(0.12f),
                whiteWithAlpha(0.09f),
                whiteWithAlpha(0.16f),
                whiteWithAlpha(0.09f),
                blackWithAlpha(0.12f),
                blackWithAlpha(0.42f),
                blackWithAlpha(0.62f),
                blackWithAlpha(0.80f)
        }, new float[]{
                0f, 0.09f, 0.22f, 0.36f, 0.45f,
                0.51f, 0.57f, 0.66f, 0.78f, 0.91f, 1f
        }, Shader.TileMode.CLAMP);
        Matrix gMat = new Matrix();
        paint.setAlpha(255);

        // Sombreado transversal por franjas, ajustado al ancho de la tabla en cada altura.
        for (int y = start; y < clip; y += rowH) {
            // Sampled at the band centre; bands whose centre falls outside the fingerboard are
            // skipped.
            float ny = (y + rowH / 2f) / alto;
            if (ny < Y_TOP || ny > Y_BOT) continue;
            float xi = GeoViolin.xIzquierdo(ny) * ancho;
            float xd = GeoViolin.xDerecho(ny) * ancho;
            // Scale then translate maps the unit gradient onto [xi, xd], so every band gets the
            // same shading at its own width.
            gMat.setScale(xd - xi, 1f);
            gMat.postTranslate(xi, 0);
            gShader.setLocalMatrix(gMat);
            paint.setShader(gShader);
            canvas.drawRect(xi, y, xd, y + rowH, paint);
        }
        paint.setShader(null);

        // 150 long grain lines from the top edge to the bottom edge of the board, each with a
        // random first argument to xEnTabla.
        LcgRandom rngM = new LcgRandom(979797L);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < 150; i++) {
            float yn = rngM.nextFloat();
            boolean cl = rngM.nextFloat() > 0.55f;
            paint.setColor(cl
                    ? whiteWithAlpha(0.009f + rngM.nextFloat() * 0.016f)
                    : blackWithAlpha(0.018f + rngM.nextFloat() * 0.032f));
            paint.setStrokeWidth(0.3f + rngM.nextFloat() * 0.9f);
            canvas.drawLine(GeoViolin.xEnTabla(yn, Y_TOP) * ancho, top,
                    GeoViolin.xEnTabla(yn, Y_BOT) * ancho, bot, paint);
        }
        paint.setStyle(Paint.Style.FILL);

        // The highlight is placed between the positions returned for frets 1 and 5.
        float yTraste1 = ConstantesYBancos.damePosicionTrastes(1);
        float yTraste5 = ConstantesYBancos.damePosicionTrastes(5);
        float zonaBrillo = (yTraste1 + yTraste5) / 2f;
        float fx0 = GeoViolin.xIzquierdo(zonaBrillo) * ancho;
        float fx1 = GeoViolin.xDerecho(zonaBrillo) * ancho;
        float semiAncho = (fx1 - fx0) * 0.30f;
        float cx = (fx0 + fx1) / 2f;

        Path brillo = new Path();
        // The oval runs from 10% past fret 1 to 5% short of fret 5, with a width of 60% of the
        // board width at the midpoint.
        float y1 = yTraste1 * alto + (yTraste5 - yTraste1) * alto * 0.10f;
        float y2 = yTraste5 * alto - (yTraste5 - yTraste1) * alto * 0.05f;
        brillo.addOval(new RectF(cx - semiAncho, y1, cx + semiAncho, y2), Path.Direction.CW);
        drawBlurredPath(canvas, brillo, 0f, 0f, Math.max(2f, ancho * 0.060f), whiteWithAlpha(0.045f));

        // Optional flat strip along the left part of the board, bounded by xEnTabla at 0.19 and
        // edged by a dark line and a light line.
        if (this.estilo.biselRomberg) {
            Path bisel = new Path();
            bisel.moveTo(GeoViolin.xIzquierdo(Y_TOP) * ancho, Y_TOP * alto);
            bisel.lineTo(GeoViolin.xEnTabla(0.19f, Y_TOP) * ancho, Y_TOP * alto);
            bisel.lineTo(GeoViolin.xEnTabla(0.19f, Y_BOT) * ancho, Y_BOT * alto);
            bisel.lineTo(GeoViolin.xIzquierdo(Y_BOT) * ancho, Y_BOT * alto);
            bisel.close();
            applyShader(new LinearGradient(
                    GeoViolin.xIzquierdo(0.5f) * ancho, 0,
                    GeoViolin.xEnTabla(0.19f, 0.5f) * ancho, 0,
                    new int[]{whiteWithAlpha(0.04f), whiteWithAlpha(0.10f), whiteWithAlpha(0.06f)},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawPath(bisel, paint);
            paint.setShader(null);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(blackWithAlpha(0.50f));
            paint.setStrokeWidth(Math.max(0.8f, ancho * 0.0028f));
            canvas.drawLine(GeoViolin.xEnTabla(0.19f, Y_TOP) * ancho, top,
                    GeoViolin.xEnTabla(0.19f, Y_BOT) * ancho, bot, paint);
            paint.setColor(whiteWithAlpha(0.16f));
            paint.setStrokeWidth(Math.max(0.6f, ancho * 0.0016f));
            canvas.drawLine(GeoViolin.xEnTabla(0.19f, Y_TOP) * ancho + ancho * 0.0026f, top,
                    GeoViolin.xEnTabla(0.19f, Y_BOT) * ancho + ancho * 0.0026f, bot, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        // 15 lines; index 1 is drawn as a thicker light-grey nut, the others in the style's fret
        // colour.
        for (int t = 1; t <= 15; t++) {
            float yn = ConstantesYBancos.damePosicionTrastes(t);
            float py = yn * alto;
            float xi = GeoViolin.xIzquierdo(yn) * ancho;
            float xd = GeoViolin.xDerecho(yn) * ancho;
            boolean isNut = (t == 1);
            if (isNut) {
                applyShader(new LinearGradient(xi, py, xd, py, new int[]{
                        grayColor(0.62f),
                        grayColor(0.96f),
                        grayColor(1f),
                        grayColor(0.62f)
                }, new float[]{0f, 0.42f, 0.55f, 1f}, Shader.TileMode.CLAMP));
                paint.setStrokeWidth(Math.max(2f, ancho * 0.0105f));
            } else {
                applyShader(new LinearGradient(xi, py, xd, py, new int[]{
                        withAlpha(estilo.lineaTraste, 0.22f),
                        withAlpha(estilo.lineaTraste, 0.42f),
                        estilo.lineaTraste,
                        withAlpha(estilo.lineaTraste, 0.42f),
                        withAlpha(estilo.lineaTraste, 0.22f)
                }, new float[]{0f, 0.22f, 0.50f, 0.78f, 1f}, Shader.TileMode.CLAMP));
                paint.setStrokeWidth(Math.max(0.9f, ancho * 0.0036f));
            }
            canvas.drawLine(xi, py, xd, py, paint);
            paint.setShader(null);
            // A thin dark line just below each fret, darker under the nut.
            float gapSombra = Math.max(0.8f, ancho * 0.0035f);
            paint.setColor(blackWithAlpha(isNut ? 0.55f : 0.32f));
            paint.setStrokeWidth(Math.max(0.7f, ancho * 0.003f));
            canvas.drawLine(xi, py + gapSombra, xd, py + gapSombra, paint);
        }

        // Because of the clip, only the inner half of the wide blurred stroke shows, which darkens
        // the board edges inward.
        canvas.save();
        canvas.clipPath(tabla);
        paint.setColor(blackWithAlpha(0.55f));
        paint.setStrokeWidth(0.075f * ancho);
        paint.setMaskFilter(createBlurMask(Math.max(1f, ancho * 0.045f)));
        canvas.drawPath(tabla, paint);
        paint.setMaskFilter(null);
        canvas.restore();

        // Three border passes: a clipped inner dark line, a blurred outer dark line, then a thin
        // light line.
        float grosorBorde = Math.max(0.8f, ancho * 0.004f);
        canvas.save();
        canvas.clipPath(tabla);
        paint.setColor(blackWithAlpha(0.50f));
        paint.setStrokeWidth(grosorBorde * 3.4f);
        canvas.drawPath(tabla, paint);
        canvas.restore();
        paint.setColor(blackWithAlpha(0.45f));
        paint.setStrokeWidth(grosorBorde * 2.4f);
        paint.setMaskFilter(createBlurMask(Math.max(1f, ancho * 0.005f)));
        canvas.drawPath(tabla, paint);
        paint.setMaskFilter(null);
        paint.setColor(withAlpha(0xFFAD9185, 0.75f));
        paint.setStrokeWidth(grosorBorde);
        canvas.drawPath(tabla, paint);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Helpers de dibujo
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Dibuja una cuerda, sus dos tramos junto a la clavija y el hilo de seda.
     */
    private void drawString(Canvas canvas, int w, int h, int idx, boolean vibra) {
        // Draws the main string and the two short segments beside the peg, then the silk thread;
        // only the main string gets winding dashes.
        final float altoTabla = 3.2157362f;
        float ancho = anchoViolin;
        float alto = altoTabla * ancho;

        float grosorBase = ratiosGrosorCuerdas[idx] * ancho;
        float grosorCuerda = grosorBase * estilo.grosorCuerdas;

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Vibrating strings are drawn about 78% opaque.
        int alpha = vibra ? 199 : 255;

        Path linea = buildStringLine(idx, w, h, ancho, alto);
        Path[] paths = buildStringPaths(idx, w, h, ancho, alto);

        float entorchado = 0f;
        // A missing or short entorchado array yields 0, which means a plain, unwound string.
        if (estilo.entorchado != null && idx < estilo.entorchado.length) {
            entorchado = estilo.entorchado[idx];
        }

        drawStringBody(canvas, linea, grosorCuerda, alpha, entorchado, h);
        for (Path p : paths) {
            drawStringBody(canvas, p, grosorCuerda, alpha, 0f, h);
        }

        drawSilkThread(canvas, idx, w, ancho, alto, grosorCuerda, alpha);
    }

    private float computeStringX(int idx, float y, int w, float ancho) {
        // Example: w 1080, ancho 400 and a fraction of 0.5 give 340 + 200 = 540 px.
        float x01 = GeoViolin.xEnTabla(GeoViolin.T_CUERDAS[idx], y);
        float mastilOffset = (w - ancho) / 2f;
        return mastilOffset + x01 * ancho;
    }

    private float pegTopY(int idx) {
        // The peg size as a height fraction ranges from 21/1267 ≈ 0.0166 to 35/1267 ≈ 0.0276 ×
        // grosorClavijas; the string starts 44% of that above the peg centre.
        float tuning = normalizeTuning(GeoViolin.yClavija(idx));
        float size = (21f + tuning * 14f) / 1267f * estilo.grosorClavijas;
        float spacing = size * 0.44f;
        return GeoViolin.yClavija(idx) - spacing;
    }

    /**
     * Straight line from just above the peg down to the view's bottom edge.
     */
    private Path buildStringLine(int idx, int w, int h, float ancho, float alto) {
        float yTop = pegTopY(idx);
        float yFinal = h / alto;
        Path linea = new Path();
        linea.moveTo(computeStringX(idx, yTop, w, ancho), yTop * alto);
        linea.lineTo(computeStringX(idx, yFinal, w, ancho), yFinal * alto);
        return linea;
    }

    private Path[] buildStringPaths(int idx, int w, int h, float ancho, float alto) {
        float grosorCuerdaBase = ratiosGrosorCuerdas[idx] * ancho;
        float grosorCuerdaFinal = grosorCuerdaBase * estilo.grosorCuerdas;

        float tuning = normalizeTuning(GeoViolin.yClavija(idx));
        float sizeClavija = (21f + tuning * 14f) / 1267f * estilo.grosorClavijas;
        float distanciaPuente = 0.44f;
        // spacing is in pixels: the same 44% distance as in pegTopY, multiplied by alto.
        float spacing = sizeClavija * alto * distanciaPuente;

        float yTop = pegTopY(idx);
        float yBot = h / alto;

        float centroTop = computeStringX(idx, yTop, w, ancho);
        float centroBot = computeStringX(idx, yBot, w, ancho);
        // Slope in x per y pixel of the main line; the divisor's floor of 1 avoids division by
        // zero when both ends coincide.
        float pendiente = (centroBot - centroTop) / Math.max(1f, (yBot * alto - yTop * alto));

        float yMitad = GeoViolin.yClavija(idx);
        float cxClavija = computeStringX(idx, yMitad, w, ancho);
        Path[] paths = new Path[2];

        for (int side = 1; side <= 2; side++) {
            // Segments 1 and 2 sit one and two string widths to the right of the string at peg
            // height.
            float cxMitad = cxClavija + side * grosorCuerdaFinal;
            float cyMitad = yMitad * alto;

            // Each segment follows the main line's slope and spans 2 × spacing vertically, centred
            // on the peg.
            float dx = pendiente * spacing;
            float dy = spacing;

            Path p = new Path();
            p.moveTo(cxMitad - dx, cyMitad - dy);
            p.lineTo(cxMitad + dx, cyMitad + dy);
            paths[side - 1] = p;
        }
        return paths;
    }

    private void drawStringBody(Canvas canvas, Path path, float grosorCuerda, int alpha,
                                float entorchado, int h) {
        // Wound strings get a darker core (0.58 grey instead of 0.66) under their dashes.
        float wrapOscuro = entorchado > 0f ? 0.58f : 0.66f;

        paint.setColor(grayColor(0.22f));
        // setColor also overwrites alpha, so alpha is applied again after every colour change.
        paint.setAlpha(alpha);
        paint.setStrokeWidth(grosorCuerda);
        canvas.drawPath(path, paint);

        paint.setColor(grayColor(wrapOscuro));
        paint.setAlpha(alpha);
        paint.setStrokeWidth(grosorCuerda * 0.68f);
        canvas.drawPath(path, paint);

        if (entorchado > 0f) {
            paint.setStrokeCap(Paint.Cap.BUTT);
            // The dash alpha is scaled by alpha/255, so winding fades along with a vibrating
            // string.
            paint.setColor(blackWithAlpha((entorchado * 0.09f + 0.06f) * alpha / 255f));
            paint.setStrokeWidth(grosorCuerda * 0.78f);
            // Example: width 5.8 and entorchado 1 give dashes of 1.39 px with gaps of 1.25 px.
            float tramo = grosorCuerda * (0.16f + entorchado * 0.08f);
            paint.setPathEffect(new DashPathEffect(
                    new float[]{tramo, tramo * 0.90f}, 0f));
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        // Vertical highlight gradient over the view height; applyShader sets alpha 255, which is
        // then overridden with the string alpha.
        applyShader(new LinearGradient(0, 0, 0, h, new int[]{
                whiteWithAlpha(0.98f),
                whiteWithAlpha(1.00f),
                whiteWithAlpha(0.72f),
                whiteWithAlpha(0.50f)
        }, new float[]{0f, 0.22f, 0.62f, 1f}, Shader.TileMode.CLAMP));
        paint.setAlpha(alpha);
        float escala = entorchado > 0f ? 0.24f : 0.30f;
        paint.setStrokeWidth(grosorCuerda * escala);
        canvas.save();
        // The main highlight sits left of centre and the thin light line below sits right of it.
        canvas.translate(-grosorCuerda * 0.18f, 0f);
        canvas.drawPath(path, paint);
        canvas.restore();
        paint.setShader(null);

        paint.setColor(whiteWithAlpha(0.22f * alpha / 255f));
        paint.setStrokeWidth(Math.max(0.6f, grosorCuerda * 0.10f));
        canvas.save();
        canvas.translate(grosorCuerda * 0.30f, 0f);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    private void drawSilkThread(Canvas canvas, int idx, int w, float ancho, float alto,
                                float grosorCuerda, int alpha) {
        // The thread is drawn only when the style has a colour for this string index.
        if (estilo.seda == null || idx >= estilo.seda.length) return;
        float tuning = normalizeTuning(GeoViolin.yClavija(idx));
        float size = (21f + tuning * 14f) / 1267f * estilo.grosorClavijas;

        float Y_TOP = 0.023200005f;
        // The thread starts at a fixed fraction or just below the peg, whichever is lower on
        // screen.
        Y_TOP = Math.max(GeoViolin.yClavija(idx) + size * 0.55f, Y_TOP);
        float Y_PUENTE = 0.078200005f;

        // Threads shorter than 1% of the height are skipped.
        if (Y_PUENTE - Y_TOP < 0.01f) return;

        Path sp = new Path();
        sp.moveTo(computeStringX(idx, Y_TOP, w, ancho), Y_TOP * alto);
        sp.lineTo(computeStringX(idx, Y_PUENTE, w, ancho), Y_PUENTE * alto);

        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setColor(estilo.seda[idx]);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(grosorCuerda * 1.3f);
        canvas.drawPath(sp, paint);

        paint.setColor(blackWithAlpha(0.22f * alpha / 255f));
        // Short dark dashes over the thread colour, each 0.15 × the string width on and off.
        paint.setPathEffect(new DashPathEffect(
                new float[]{grosorCuerda * 0.15f, grosorCuerda * 0.15f}, 0f));
        canvas.drawPath(sp, paint);
        paint.setPathEffect(null);

        paint.setColor(whiteWithAlpha(0.26f * alpha / 255f));
        paint.setStrokeWidth(grosorCuerda * 0.28f);
        canvas.save();
        canvas.translate(-grosorCuerda * 0.34f, 0f);
        canvas.drawPath(sp, paint);
        canvas.restore();

        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Wooden peg on the box side chosen by CLAVIJAS_IZQUIERDA; dir −1 extends it leftward and +1
     * rightward.
     */
    private void drawClavija(Canvas canvas, float ancho, float alto, int idx) {
        float yFrac = GeoViolin.yClavija(idx);
        float size = clavijaSize(yFrac, alto);
        float cy = yFrac * alto;

        boolean izquierda = GeoViolin.CLAVIJAS_IZQUIERDA[idx];
        float bx = (izquierda ? GeoViolin.xCajaIzq(yFrac) : GeoViolin.xCajaDer(yFrac)) * ancho;
        float dir = izquierda ? -1f : 1f;

        // Example with size 20: shaft 64 px, neck point 26.9 px out from the box, head height 59
        // px.
        float lenVastago = size * 3.20f;
        float desplVastago = dir * lenVastago;
        float endX = bx + desplVastago;
        float desplCuello = desplVastago * 0.42f;
        float contX = bx + desplCuello;
        float altoCabeza = size * 2.95f;
        float midX = dir * size * 0.15f + contX;

        // Vástago que sale de la caja.
        float baseLeft = Math.min(bx, midX);
        // Base rectangle from the box edge to just past the neck point, built with min and abs so
        // it works in either direction.
        float baseRight = baseLeft + Math.abs(midX - bx);
        RectF base = new RectF(baseLeft, cy - size / 2f, baseRight, size / 2f + cy);
        float radioBase = size * 0.18f;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setShader(createClavijaGradient(cy, size));
        canvas.drawRoundRect(base, radioBase, radioBase, paint);
        paint.setShader(null);

        canvas.save();
        Path pclip = new Path();
        pclip.addRoundRect(base, radioBase, radioBase, Path.Direction.CW);
        canvas.clipPath(pclip);
        // Seed per peg index, independent of the seeds used for the bases in drawBridge.
        drawWoodGrain(canvas, idx * 9173L + 5150501L, 7,
                0.18f, 0.08f, baseLeft, baseRight, cy, size);
        canvas.restore();

        // Cabeza de la clavija.
        Path cabeza = new Path();
        // Head outline: a cubic out to the tip, a quadratic around it and a mirrored cubic back,
        // symmetric about cy.
        float yCuello = 0.34f * size;
        cabeza.moveTo(contX, cy - yCuello);
        float c1x = contX + desplVastago * 0.2f;
        float c1y = 0.52f * altoCabeza;
        float c2x = endX - desplVastago * 0.18f;
        float c2y = altoCabeza * 0.5f;
        float yPunta = altoCabeza * 0.3f;
        cabeza.cubicTo(c1x, cy - c1y, c2x, cy - c2y, endX, cy - yPunta);
        cabeza.quadTo(0.28f * desplVastago + endX, cy, endX, yPunta + cy);
        cabeza.cubicTo(c2x, cy + c2y, c1x, cy + c1y, contX, cy + yCuello);
        cabeza.close();

        // The shadow is pushed opposite to the peg's outward direction and downward.
        float sombraDx = -dir * size * 0.1f;
        drawBlurredPath(canvas, cabeza, sombraDx, 0.3f * size, Math.max(1f, 0.35f * size), blackWithAlpha(0.45f));

        paint.reset();
        paint.setAntiAlias(true);
        float medioCabeza = altoCabeza / 2f;
        // estilo.cabezaClavija must hold four colours to match these four stop positions.
        applyShader(new LinearGradient(0, cy - medioCabeza, 0, cy + medioCabeza, estilo.cabezaClavija,
                new float[]{0f, 0.34f, 0.72f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(cabeza, paint);
        paint.setShader(null);

        canvas.save();
        canvas.clipPath(cabeza);
        paint.setMaskFilter(createBlurMask(Math.max(1f, 0.24f * size)));
        paint.setColor(whiteWithAlpha(0.32f));
        // Two blurred highlight ovals clipped to the head.
        canvas.drawOval(new RectF(Math.min(contX, endX), cy - 0.44f * altoCabeza,
                Math.min(contX, endX) + lenVastago, cy - altoCabeza * 0.14f), paint);
        paint.setColor(whiteWithAlpha(0.14f));
        float xBrillo = endX - desplCuello - lenVastago * 0.1f;
        canvas.drawOval(new RectF(xBrillo, cy - altoCabeza * 0.1f,
                lenVastago * 0.2f + xBrillo, cy + altoCabeza * 0.2f), paint);
        paint.setMaskFilter(null);
        canvas.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(whiteWithAlpha(0.13f));
        paint.setStrokeWidth(Math.max(0.5f, 0.05f * size));
        canvas.drawPath(cabeza, paint);
        paint.setStyle(Paint.Style.FILL);

        // Anillo entre vástago y cabeza.
        float anchoAnillo = size * 0.62f;
        float altoAnillo = size * 1.46f;
        float desplAnillo = dir * anchoAnillo;
        float xAnillo = contX - desplAnillo * 0.5f;
        float medioAnillo = altoAnillo / 2f;
        float anilloTop = cy - medioAnillo;
        float anilloBottom = cy + medioAnillo;
        float xAnilloFin = xAnillo + desplAnillo;
        RectF anillo = new RectF(Math.min(xAnillo, xAnilloFin), anilloTop,
                Math.max(xAnillo, xAnilloFin), anilloBottom);
        Path pAnillo = new Path();
        float radioAnillo = anchoAnillo * 0.38f;
        pAnillo.addRoundRect(anillo, radioAnillo, radioAnillo, Path.Direction.CW);
        drawBlurredPath(canvas, pAnillo, sombraDx, size * 0.1f, Math.max(1f, radioBase), blackWithAlpha(0.55f));

        paint.reset();
        paint.setAntiAlias(true);
        applyShader(new LinearGradient(0, anilloTop, 0, anilloBottom, new int[]{
                grayColor(0.1f),
                withAlpha(estilo.clavijaClara, 0.95f),
                estilo.clavijaMadera,
                grayColor(0.06f)
        }, new float[]{0f, 0.22f, 0.52f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(pAnillo, paint);
        applyShader(new LinearGradient(anillo.left, 0, anillo.right, 0, new int[]{
                blackWithAlpha(0.62f), 0, whiteWithAlpha(0.16f), 0, blackWithAlpha(0.62f)
        }, new float[]{0f, 0.34f, 0.46f, 0.62f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(pAnillo, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(blackWithAlpha(0.50f));
        paint.setStrokeWidth(Math.max(0.5f, size * 0.07f));
        float xRanura = xAnillo + desplAnillo * 0.56f;
        float medioRanura = altoAnillo * 0.36f;
        canvas.drawLine(xRanura, cy - medioRanura, xRanura, cy + medioRanura, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Utilidades de geometría
    // ═══════════════════════════════════════════════════════════════════════

    private Path buildBodyPath(float w, float ancho, float alto, float yTop, float yShift) {
        float mid = w / 2f;
        float ai = estilo.anchoCuerpo * ancho;
        float hombro = estilo.hombro * alto;
        Path p = new Path();

        // Sloped shoulders start at the body edges lowered by 11% of alto and rise to points at
        // ±0.36 ancho from the centre.
        if (this.estilo.hombrosInclinados) {
            float caida = alto * 0.11f;
            float xBiq = mid - ai;
            float xClav = mid - ancho * 0.36f;
            p.moveTo(xBiq, yTop + caida + yShift);
            p.quadTo(xClav - ancho * 0.16f, yTop + caida * 0.62f + yShift,
                    xClav, yTop + hombro + yShift);
            p.quadTo(mid, yTop - hombro * 0.6f + yShift,
                    mid + ancho * 0.36f, yTop + hombro + yShift);
            p.quadTo(mid + ancho * 0.36f + ancho * 0.16f, yTop + caida * 0.62f + yShift,
                    mid + ai, yTop + caida + yShift);
            return p;
        }

        p.moveTo(mid - ai, yTop + hombro + yShift);
        // Flat top: the quadratic's midpoint lies at yTop + 0.2 × hombro, since the control point
        // is 0.6 hombro above yTop.
        p.quadTo(mid, yTop - hombro * 0.6f + yShift, mid + ai, yTop + hombro + yShift);
        return p;
    }

    /**
     * Board outline in instrument-local x with a slightly rounded bottom; callers translate by x0
     * or offset by it.
     */
    private Path buildNeckPath(float ancho, float alto) {
        Path pathTabla = new Path();
        pathTabla.moveTo(GeoViolin.xIzquierdo(0.0842f) * ancho, 0.0842f * alto);
        pathTabla.lineTo(GeoViolin.xDerecho(0.0842f) * ancho, 0.0842f * alto);
        pathTabla.lineTo(GeoViolin.xDerecho(0.9645f) * ancho, 0.9645f * alto);
        pathTabla.quadTo(0.5f * ancho, 0.9845f * alto, GeoViolin.xIzquierdo(0.9645f) * ancho, 0.9645f * alto);
        pathTabla.close();
        return pathTabla;
    }

    private Path buildOutlinePath(int w, float ancho, float alto, float yTop, float yShift) {
        return buildBodyPath(w, ancho, alto, yTop, yShift);
    }

    /**
     * Flat shoulders give a constant y. Sloped shoulders drop with an eased f(2 − f) between the
     * 0.36 ancho points and the body edge; f = 0.5 drops 0.75 × 0.11 × alto.
     */
    private float shoulderOffset(float x, float w, float ancho, float alto, float yTop) {
        float hombro = estilo.hombro * alto;
        if (!this.estilo.hombrosInclinados) return yTop + hombro;

        float xClav = ancho * 0.36f;
        float ai = ancho * estilo.anchoCuerpo;
        float axc = Math.abs(x - w / 2f);
        float f = Math.max(0f, Math.min(1f, (axc - xClav) / Math.max(1f, ai - xClav)));
        return yTop + hombro + alto * 0.11f * f * (2f - f);
    }

    /**
     * Only sets colour and width, so the caller must already have set the STROKE style.
     */
    private void drawStrokeOutline(Canvas canvas, int w, float ancho, float alto,
                                   float yTop, float yShift, int color, float stroke) {
        paint.setColor(color);
        paint.setStrokeWidth(stroke);
        canvas.drawPath(buildOutlinePath(w, ancho, alto, yTop, yShift), paint);
    }

    /**
     * Vertical planks left to right; the first starts up to one plank width off the left edge, so
     * the seam pattern does not begin at x = 0.
     */
    private void drawFloorPlanks(Canvas canvas, int w, int h, float ancho, float yHorizonte) {
        LcgRandom rng = new LcgRandom(19470612L);
        float anchoTabla = ancho * 0.21f;
        float x = -rng.nextFloat() * anchoTabla;
        paint.reset();
        paint.setAntiAlias(true);
        // Each plank is 0.85–1.15 × anchoTabla wide, and the loop stops once a plank end reaches
        // w.
        while (x < w) {
            float tw = anchoTabla * (0.85f + rng.nextFloat() * 0.3f);
            float xFin = x + tw;
            boolean clara = rng.nextFloat() > 0.55f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(clara
                    ? whiteWithAlpha(0.02f + rng.nextFloat() * 0.05f)
                    : blackWithAlpha(0.04f + rng.nextFloat() * 0.10f));
            canvas.drawRect(x, 0, xFin, h, paint);

            paint.setStyle(Paint.Style.STROKE);
            int vetas = 3 + (int) (rng.nextFloat() * 3f);
            for (int v = 0; v < vetas; v++) {
                float span = xFin - x;
                float vx = x + rng.nextFloat() * span;
                float bx = vx + (rng.nextFloat() - 0.5f) * span * 0.25f;
                boolean clr = rng.nextFloat() > 0.5f;
                paint.setColor(clr
                        ? whiteWithAlpha(0.02f + rng.nextFloat() * 0.03f)
                        : blackWithAlpha(0.04f + rng.nextFloat() * 0.06f));
                paint.setStrokeWidth(Math.max(0.6f, ancho * (0.0012f + rng.nextFloat() * 0.003f)));
                canvas.drawLine(vx, 0, bx, h, paint);
            }

            paint.setColor(blackWithAlpha(0.42f));
            paint.setStrokeWidth(Math.max(1.0f, ancho * 0.0045f));
            canvas.drawLine(xFin, 0, xFin, h, paint);
            paint.setColor(whiteWithAlpha(0.07f));
            paint.setStrokeWidth(Math.max(0.6f, ancho * 0.002f));
            canvas.drawLine(xFin + ancho * 0.0035f, 0, xFin + ancho * 0.0035f, h, paint);

            // About 55% of planks get a horizontal joint at a random height.
            if (rng.nextFloat() > 0.45f) {
                float ny = h * (0.08f + rng.nextFloat() * 0.84f);
                paint.setColor(blackWithAlpha(0.38f));
                paint.setStrokeWidth(Math.max(1.0f, ancho * 0.004f));
                canvas.drawLine(x, ny, xFin, ny, paint);
                paint.setColor(whiteWithAlpha(0.06f));
                paint.setStrokeWidth(Math.max(0.6f, ancho * 0.0018f));
                canvas.drawLine(x, ny + ancho * 0.004f, xFin, ny + ancho * 0.004f, paint);
            }
            x = xFin;
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Maps a height fraction to 0 at −0.09313338 and 1 at about 0.0836622, clamped; y = 0 gives
     * about 0.527.
     */
    private float normalizeTuning(float yFrac) {
        return Math.max(0f, Math.min(1f, (yFrac - (-0.09313338f)) / 0.17679557f));
    }

    /**
     * Peg size in pixels: with alto 1286.3 it ranges from about 21.3 to 35.5 px, times
     * grosorClavijas.
     */
    private float clavijaSize(float yFrac, float alto) {
        float tuning = normalizeTuning(yFrac);
        return alto * (21f + tuning * 14f) / 1267f * estilo.grosorClavijas;
    }

    private float clavijaShade(float yFrac) {
        return (1f - normalizeTuning(yFrac)) * 0.55f;
    }

    private Shader createClavijaGradient(float cy, float size) {
        // Metal styles get a grey gradient; wooden styles use the style's wood colours fading to
        // dark at the bottom.
        if (estilo.clavijasMecanicas) {
            return new LinearGradient(0, cy - size / 2f,
                    0, cy + size / 2f,
                    new int[]{
                            grayColor(0.28f),
                            grayColor(0.80f),
                            grayColor(0.52f),
                            grayColor(0.10f)
                    }, new float[]{0f, 0.28f, 0.62f, 1f},
                    Shader.TileMode.CLAMP);
        }
        return new LinearGradient(0, cy - size / 2f,
                0, cy + size / 2f,
                new int[]{
                        withAlpha(estilo.clavijaMadera, 0.72f),
                        estilo.clavijaClara,
                        estilo.clavijaMadera,
                        blackWithAlpha(0.72f)
                }, new float[]{0f, 0.32f, 0.70f, 1f},
                Shader.TileMode.CLAMP);
    }

    /**
     * The parameter w receives the instrument width; the local ancho is the plate width between
     * the box edge and the recess edge.
     */
    private void drawMechanicalPeg(Canvas canvas, float w, float alto, int idx) {
        float yFrac = GeoViolin.yClavija(idx);
        float size = clavijaSize(yFrac, alto);
        float cy = yFrac * alto;

        boolean izquierda = GeoViolin.CLAVIJAS_IZQUIERDA[idx];
        float bx = (izquierda ? GeoViolin.xCajaIzq(yFrac) : GeoViolin.xCajaDer(yFrac)) * w;
        float huecoX = (izquierda ? GeoViolin.xHuecoIzq(yFrac) : GeoViolin.xHuecoDer(yFrac)) * w;
        float dir = izquierda ? -1f : 1f;

        float cxTuerca = (bx + huecoX) / 2f;
        float ancho = Math.abs(bx - huecoX);
        float m = ancho * 0.04f;
        float mMin = Math.min(bx, huecoX) - m;
        float mMax = Math.max(bx, huecoX) + m;

        float medioAltoTuerca = size * 1.8f;
        // The plate bottom is capped at 0.2 size above fraction 0.0836622 of the height.
        float tuercaY0 = Math.min(cy + medioAltoTuerca, alto * 0.0836622f - size * 0.2f);
        float tuercaY1 = cy - medioAltoTuerca;
        RectF tuerca = new RectF(mMin, tuercaY1, mMax, tuercaY0);
        Path tuercaP = new Path();
        tuercaP.addRoundRect(tuerca, ancho * 0.16f, ancho * 0.16f, Path.Direction.CW);

        drawBlurredPath(canvas, tuercaP, -dir * size * 0.06f, size * 0.12f,
                Math.max(1f, size * 0.2f), blackWithAlpha(0.50f));

        paint.reset();
        paint.setAntiAlias(true);
        applyShader(new LinearGradient(tuerca.left, tuerca.top, tuerca.right, tuerca.bottom,
                new int[]{0xFF6B5020, 0xFFC9A24E, 0xFFF3DA92, 0xFFC9A24E, 0xFF6B5020},
                new float[]{0f, 0.3f, 0.5f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(tuercaP, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(blackWithAlpha(0.38f));
        paint.setStrokeWidth(Math.max(0.6f, size * 0.05f));
        canvas.drawPath(tuercaP, paint);
        paint.setStyle(Paint.Style.FILL);

        float rTornillo = size * 0.15f;
        // Two screws, 0.32 size inside the plate's top and bottom edges.
        float[] tornYs = {tuerca.top + size * 0.32f, tuerca.bottom - size * 0.32f};
        for (float ty : tornYs) {
            paint.setColor(blackWithAlpha(0.50f));
            canvas.drawCircle(cxTuerca + rTornillo * 0.2f, ty + rTornillo * 0.3f, rTornillo, paint);
            paint.setColor(grayColor(0.80f));
            canvas.drawCircle(cxTuerca, ty, rTornillo, paint);
            paint.setColor(blackWithAlpha(0.62f));
            canvas.drawRect(cxTuerca - rTornillo * 0.8f, ty - rTornillo * 0.15f,
                    cxTuerca + rTornillo * 0.8f, ty + rTornillo * 0.15f, paint);
        }

        float diametroRaiz = size * 0.95f;
        // The rosette radius is the smaller of 0.95 size and 60% of the plate width, so it fits
        // narrow plates.
        float rRoseta = Math.min(diametroRaiz, ancho * 0.60f);
        Path roseta = new Path();
        roseta.addCircle(cxTuerca, cy, rRoseta, Path.Direction.CW);
        // 14 small circles on the rim form the teeth.
        int nDientes = 14;
        for (int i = 0; i < nDientes; i++) {
            double a = (2 * Math.PI * i) / nDientes;
            roseta.addCircle(cxTuerca + (float) Math.cos(a) * rRoseta,
                    cy + (float) Math.sin(a) * rRoseta, rRoseta * 0.17f, Path.Direction.CW);
        }
        drawBlurredPath(canvas, roseta, -dir * size * 0.05f, size * 0.10f,
                Math.max(1f, rTornillo), blackWithAlpha(0.50f));
        paint.reset();
        paint.setAntiAlias(true);
        applyShader(new RadialGradient(cxTuerca - rRoseta * 0.3f, cy - rRoseta * 0.3f,
                rRoseta * 1.5f, new int[]{0xFFF3DA92, 0xFFC9A24E, 0xFF6B5020},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(roseta, paint);
        paint.setShader(null);
        paint.setColor(grayColor(0.22f));
        canvas.drawCircle(cxTuerca, cy, rRoseta * 0.34f, paint);
        paint.setColor(grayColor(0.70f));
        canvas.drawCircle(cxTuerca - rRoseta * 0.07f, cy - rRoseta * 0.07f, rRoseta * 0.24f, paint);

        // Palanca de afinación.
        float palY = cy + size * 0.55f;
        float palLargo = size * 3.30f;
        float palS = dir * palLargo;
        float xMangoPalanca = bx + palS * 0.4f;
        float xFinPalanca = bx + palS;
        float palAncho = size * 0.42f;
        float xEjePalanca = xMangoPalanca + dir * palAncho * 0.3f;
        RectF tuercaPalanca = new RectF(Math.min(bx, xEjePalanca), palY - palAncho / 2f,
                Math.max(bx, xEjePalanca), palY + palAncho / 2f);

        paint.reset();
        paint.setAntiAlias(true);
        applyShader(new LinearGradient(0, tuercaPalanca.top, 0, tuercaPalanca.bottom,
                new int[]{
                        grayColor(0.30f),
                        grayColor(0.85f),
                        grayColor(0.50f),
                        grayColor(0.10f)
                }, new float[]{0f, 0.30f, 0.65f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawRoundRect(tuercaPalanca, palAncho * 0.2f, palAncho * 0.2f, paint);
        paint.setShader(null);

        float altoPalanca = size * 1.95f;
        Path puntaPalanca = new Path();
        float yCuello = palAncho * 0.55f;
        puntaPalanca.moveTo(xMangoPalanca, palY - yCuello);
        float c1x = xMangoPalanca + palS * 0.12f;
        float c1y = altoPalanca * 0.55f;
        float c2x = xFinPalanca - 0.14f * palS;
        float c2y = 0.52f * altoPalanca;
        float yPunta = altoPalanca * 0.22f;
        puntaPalanca.cubicTo(
                c1x, palY - c1y,
                c2x, palY - c2y,
                xFinPalanca, palY - yPunta
        );
        puntaPalanca.quadTo(
                palS * 0.16f + xFinPalanca, palY,
                xFinPalanca, yPunta + palY
        );
        puntaPalanca.cubicTo(
                c2x, palY + c2y,
                c1x, palY + c1y,
                xMangoPalanca, palY + yCuello
        );
        puntaPalanca.close();

        drawBlurredPath(canvas, puntaPalanca, -dir * size * 0.1f, size * 0.3f,
                Math.max(1f, size * 0.35f), blackWithAlpha(0.45f));

        paint.reset();
        paint.setAntiAlias(true);
        float medioPalanca = altoPalanca / 2f;
        applyShader(new LinearGradient(0, palY - medioPalanca, 0, palY + medioPalanca,
                new int[]{
                        0xFFF3DA92, 0xFFC9A24E, 0xFF6B5020, 0xFFC9A24E
                }, new float[]{0f, 0.35f, 0.8f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawPath(puntaPalanca, paint);
        paint.setShader(null);

        canvas.save();
        canvas.clipPath(puntaPalanca);
        paint.setMaskFilter(createBlurMask(Math.max(1f, size * 0.22f)));
        paint.setColor(whiteWithAlpha(0.30f));
        canvas.drawOval(new RectF(
                        Math.min(xMangoPalanca, xFinPalanca) + 0.05f * palLargo, palY - 0.42f * altoPalanca,
                        Math.min(xMangoPalanca, xFinPalanca) + palLargo * 0.55f, palY - altoPalanca * 0.1f),
                paint);
        paint.setMaskFilter(null);
        canvas.restore();

        // Contorno oscuro de la palanca.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(blackWithAlpha(0.35f));
        paint.setStrokeWidth(Math.max(0.5f, size * 0.05f));
        canvas.drawPath(puntaPalanca, paint);
        paint.setStyle(Paint.Style.FILL);

        // Grey cylinder joining the lever's neck to the plate, drawn last so it covers that join.
        float raizAncho = size * 0.50f;
        float xInicioRaiz = xMangoPalanca - dir * raizAncho;
        float medioRaiz = diametroRaiz / 2f;
        RectF raiz = new RectF(
                Math.min(xMangoPalanca, xInicioRaiz),
                palY - medioRaiz,
                Math.max(xMangoPalanca, xInicioRaiz),
                palY + medioRaiz);
        applyShader(new LinearGradient(0, raiz.top, 0, raiz.bottom, new int[]{
                grayColor(0.25f), grayColor(0.78f), grayColor(0.40f), grayColor(0.10f)
        }, new float[]{0f, 0.30f, 0.70f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(raiz, raizAncho * 0.3f, raizAncho * 0.3f, paint);
        paint.setShader(null);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Máscara de desenfoque
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * El tipo de desenfoque se resuelve por nombre una sola vez; si falla,
     * el error se reporta una vez y no se aplica máscara.
     */
    private static boolean blurResolved = false;
    /**
     * Static, so the lookup runs once per process and every instance shares its result.
     */
    private static BlurMaskFilter.Blur blurType = null;
    private static boolean crashReported = false;

    /**
     * Devuelve una máscara NORMAL (o el primer tipo disponible), o null si no se pudo resolver.
     */
    static BlurMaskFilter createBlurMask(float radio) {
        // blurResolved is set before the attempt, so a failure is not retried; NORMAL is
        // preferred, otherwise the first constant is used.
        if (!blurResolved) {
            blurResolved = true;
            try {
                BlurMaskFilter.Blur[] valores = BlurMaskFilter.Blur.values();
                for (BlurMaskFilter.Blur v : valores) {
                    if ("NORMAL".equals(v.name())) blurType = v;
                }
                if (blurType == null && valores.length > 0) blurType = valores[0];
            } catch (Throwable t) {
                // Se reporta una sola vez.
                if (!crashReported) {
                    crashReported = true;
                    FirebaseCrashlytics.getInstance().recordException(t);
                }
            }
        }
        // A null result reaches setMaskFilter, so affected shapes are drawn sharp instead of
        // blurred.
        if (blurType == null) return null;
        return new BlurMaskFilter(radio, blurType);
    }

    /**
     * Resets the shared paint, so callers must set up their paint again afterwards.
     */
    private void drawBlurredPath(Canvas canvas, Path path, float dx, float dy, float blur, int color) {
        if (path == null) return;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // A blur of 0 or less gives a sharp filled shadow.
        if (blur > 0f) paint.setMaskFilter(createBlurMask(blur));
        canvas.save();
        canvas.translate(dx, dy);
        canvas.drawPath(path, paint);
        canvas.restore();
        paint.setMaskFilter(null);
    }

    private void drawWoodGrain(Canvas canvas, long seed, int count, float curve,
                               float convergence, float left, float right, float cy, float size) {
        // Returns early for metal styles, so mechanical pegs stay free of grain.
        if (estilo.clavijasMecanicas) return;
        LcgRandom rng = new LcgRandom(seed);
        paint.setStyle(Paint.Style.STROKE);
        paint.setShader(null);
        for (int i = 0; i < count; i++) {
            // Strands start at random heights within the peg band and end offset by convergence ×
            // size.
            float y0 = cy - size / 2f + rng.nextFloat() * size;
            float bx = (rng.nextFloat() - 0.5f) * size * convergence;
            float c1 = (rng.nextFloat() - 0.5f) * size * curve;
            float c2 = (rng.nextFloat() - 0.5f) * size * curve;
            Path p = new Path();
            p.moveTo(left, y0);
            p.cubicTo(left + (right - left) * 0.33f, y0 + c1,
                    left + (right - left) * 0.66f, y0 + c2,
                    right, y0 + bx);
            boolean clara = rng.nextFloat() > 0.5f;
            paint.setColor(clara
                    ? whiteWithAlpha(0.05f + rng.nextFloat() * 0.06f)
                    : blackWithAlpha(0.06f + rng.nextFloat() * 0.12f));
            paint.setStrokeWidth(Math.max(0.4f, size * (0.03f + rng.nextFloat() * 0.07f)));
            canvas.drawPath(p, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    private static int withAlpha(int color, float alpha) {
        // Replaces the alpha byte; 0.5 becomes 127 because the cast truncates 127.5, and 1.0 gives
        // 255.
        return (color & 0x00FFFFFF) | ((int) (alpha * 255f) << 24);
    }

    private static int blackWithAlpha(float alpha) { return withAlpha(0xFF000000, alpha); }
    private static int whiteWithAlpha(float alpha) { return withAlpha(0xFFFFFFFF, alpha); }

    private static int grayColor(float value) {
        // Clamps to [0, 1] and rounds; 0.22 becomes 56.
        int c = Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
        return Color.rgb(c, c, c);
    }

    /** Generador congruencial lineal determinista para las vetas. */
    private static final class LcgRandom {
        private long seed;
        LcgRandom(long seed) { this.seed = seed; }
        float nextFloat() {
            // 64-bit linear congruential step that relies on overflow wraparound; the upper bits
            // modulo 10000 give values 0, 0.0001, up to 0.9999.
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            return ((seed >>> 33) % 10000L) / 10000f;
        }
    }

    private void applyShader(Shader shader) {
        paint.setShader(shader);
        // Paint alpha would also scale the shader's output, so it is reset to opaque after earlier
        // setColor calls.
        paint.setAlpha(255);
    }
}
