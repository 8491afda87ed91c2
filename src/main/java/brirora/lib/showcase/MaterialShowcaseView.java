/*
 * Draws one tutorial step as a full-window overlay on the activity's decor view, and removes
 * itself when a button is pressed or, if enabled, the target is touched. The Builder fills the
 * fields. muestra, which MaterialShowcaseSequence calls, measures the target, builds the text
 * panel and attaches the view. onDraw cuts the circle out of the dim layer from those measures.
 * cierra detaches the view and then runs the runnable the sequence supplied for moving on or
 * skipping. The target's position and size are read once in muestra, so it has to be laid out by
 * then.
 */
package brirora.lib.showcase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tutorial item: an overlay that darkens all the screen but a circle around its target, with
 * a title, a text, a dismiss button and, where given, a skip button.
 */
public class MaterialShowcaseView extends FrameLayout {
    /**
     * Has to be set through the Builder before muestra, which reads its position and size.
     */
    private View target;
    private String titulo, contenido, textoCerrar, textoSaltar;
    private int margenForma;
    private boolean cerrarAlTocarObjetivo, objetivoTocable;
    /**
     * Circle centre and radius in window coordinates, fixed in muestra; they are used as the
     * overlay's own coordinates because the overlay fills the decor view.
     */
    private float cx, cy, radio;
    /**
     * Supplied by the sequence: one shows the next item, the other ends the sequence.
     */
    private Runnable alCerrar, alSaltar;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path sombra = new Path();

    MaterialShowcaseView(Context context) {
        super(context);
        // A FrameLayout skips onDraw by default; this turns drawing on so the dim layer appears.
        setWillNotDraw(false);
        // Clickable so the overlay consumes touches outside the circle and they do not reach the
        // screen below.
        setClickable(true);
    }

    /** Adds the overlay over the activity; dismissing runs siguiente, skipping runs saltar. */
    void muestra(Activity activity, Runnable siguiente, Runnable saltar) {
        alCerrar = siguiente;
        alSaltar = saltar;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int[] pos = new int[2];
        target.getLocationInWindow(pos);
        // Example: a 100 by 60 view at (40, 200) gives centre (90, 230) and, with margenForma 10,
        // radius 50 + 10 = 60.
        cx = pos[0] + target.getWidth() / 2f;
        cy = pos[1] + target.getHeight() / 2f;
        radio = Math.max(target.getWidth(), target.getHeight()) / 2f + margenForma;

        LinearLayout textos = new LinearLayout(getContext());
        textos.setOrientation(LinearLayout.VERTICAL);
        int m = (int) (24 * getResources().getDisplayMetrics().density);
        textos.setPadding(m, m, m, m);
        anadeTexto(textos, titulo, 22f);
        anadeTexto(textos, contenido, 16f);
        LinearLayout botones = new LinearLayout(getContext());
        botones.setGravity(Gravity.END);
        // The skip button is added only when a skip text was given, and it comes before the
        // dismiss button.
        if (textoSaltar != null) {
            botones.addView(boton(textoSaltar, v -> cierra(alSaltar)));
        }
        botones.addView(boton(textoCerrar, v -> cierra(alCerrar)));
        textos.addView(botones);
        // The texts go to the half of the screen the circle leaves free.
        boolean arriba = cy > decor.getHeight() / 2f;
        // Example: on a decor 1920 px high, a target centred at y 1500 puts the panel at the top.
        addView(textos, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                arriba ? Gravity.TOP : Gravity.BOTTOM));
        // Attached last, after the panel is built and the circle measured, so the first draw
        // already has both.
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void anadeTexto(LinearLayout textos, String texto, float tamano) {
        if (texto != null) {
            TextView vista = new TextView(getContext());
            vista.setText(texto);
            vista.setTextSize(tamano);
            vista.setTextColor(0xFFFFFFFF);
            textos.addView(vista);
        }
    }

    private Button boton(String texto, OnClickListener oyente) {
        Button boton = new Button(getContext());
        boton.setText(texto);
        boton.setOnClickListener(oyente);
        return boton;
    }

    /**
     * A null parent means the view was already removed, so a second tap, or a touch and a button
     * together, do not run a callback twice.
     */
    private void cierra(Runnable despues) {
        ViewGroup padre = (ViewGroup) getParent();
        if (padre == null) {
            return;
        }
        // Removed before the callback runs, so the next item, which the sequence posts after its
        // delay, never stacks on this one.
        padre.removeView(this);
        if (despues != null) {
            despues.run();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on every draw, so it follows the view's current size.
        sombra.reset();
        // Even-odd fill leaves the circle inside the rectangle unpainted, so the target shows
        // through.
        sombra.setFillType(Path.FillType.EVEN_ODD);
        sombra.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        sombra.addCircle(cx, cy, radio, Path.Direction.CW);
        // Black at alpha 0xDD, about 87% opaque.
        paint.setColor(0xDD000000);
        canvas.drawPath(sombra, paint);
    }

    /**
     * A touch inside the circle reaches the target when it is touchable, and dismisses the item
     * when set to; any other touch stays on the overlay.
     */
    @Override
    public boolean onTouchEvent(MotionEvent evento) {
        // Distance from the circle centre in the overlay's coordinates; a touch on the edge counts
        // as inside.
        boolean enObjetivo = Math.hypot(evento.getX() - cx, evento.getY() - cy) <= radio;
        if (enObjetivo && objetivoTocable) {
            // Only on ACTION_DOWN, so closing runs once per gesture. It is posted so the removal
            // happens after this touch event has finished dispatching.
            if (cerrarAlTocarObjetivo && evento.getAction() == MotionEvent.ACTION_DOWN) {
                post(() -> cierra(alCerrar));
            }
            // False lets the touch go on to the views below, the target among them.
            return false;
        }
        return true;
    }

    public static class Builder {
        private final MaterialShowcaseView vista;

        /**
         * Each Builder wraps one new view, so every build call returns that same instance.
         */
        public Builder(Activity activity) {
            vista = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            vista.target = target;
            return this;
        }

        public Builder setTitleText(String texto) {
            vista.titulo = texto;
            return this;
        }

        public Builder setContentText(String texto) {
            vista.contenido = texto;
            return this;
        }

        public Builder setDismissText(String texto) {
            vista.textoCerrar = texto;
            return this;
        }

        public Builder setSkipText(String texto) {
            vista.textoSaltar = texto;
            return this;
        }

        public Builder setShapePadding(int margen) {
            vista.margenForma = margen;
            return this;
        }

        /** The highlight is a circle, the only shape there is. */
        public Builder withCircleShape() {
            return this;
        }

        public Builder setDismissOnTargetTouch(boolean cerrar) {
            vista.cerrarAlTocarObjetivo = cerrar;
            return this;
        }

        public Builder setTargetTouchable(boolean tocable) {
            vista.objetivoTocable = tocable;
            return this;
        }

        public MaterialShowcaseView build() {
            return vista;
        }
    }
}
