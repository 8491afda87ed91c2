package brirora.violin;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

    /**
     * Clicks once on press, again after initialDelay, then every repeatInterval while the view
     * stays pressed and enabled.
     */
    public class RepeatListener implements View.OnTouchListener {

        private Handler handler = new Handler();

        private int initialDelay;
        private final int repeatInterval;
        private final View.OnClickListener clickListener;
        private View target;

        /**
         * @param initialDelay The interval after first click event
         * @param repeatInterval The interval after second and subsequent click event if the user keeps pressing the button.
         * @param clickListener The OnClickListener, that will be called by periodic clicks.
         */
        public RepeatListener(int initialDelay, int repeatInterval, View.OnClickListener clickListener) {
            if (clickListener == null)
                throw new IllegalArgumentException("null runnable");
            if (initialDelay < 0 || repeatInterval < 0)
                throw new IllegalArgumentException("negative interval");

            this.initialDelay = initialDelay;
            this.repeatInterval = repeatInterval;
            this.clickListener = clickListener;
        }

        private Runnable repeatTask = new Runnable() {
            @Override
            public void run() {
                if (target.isEnabled()) {
                    // The next repeat is posted before the click, so the click's own duration does
                    // not stretch the interval.
                    handler.postDelayed(this, repeatInterval);
                    clickListener.onClick(target);
                } else {
                    // Disabling the view mid-press stops repeating and releases the pressed state.
                    // That is why UP must tolerate a null target.
                    handler.removeCallbacks(repeatTask);
                    target.setPressed(false);
                    target = null;
                }
            }
        };

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only the raw DOWN, UP and CANCEL actions are handled. Anything else returns false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Removing first keeps a repeated DOWN from starting a second repeat chain.
                    handler.removeCallbacks(repeatTask);
                    handler.postDelayed(repeatTask, initialDelay);
                    target = view;
                    view.setPressed(true);
                    clickListener.onClick(view);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(repeatTask);
                    // The repeat task clears the target when the view gets disabled.
                    if (target != null) target.setPressed(false);
                    target = null;
                    return true;
            }
            return false;
        }

    }
