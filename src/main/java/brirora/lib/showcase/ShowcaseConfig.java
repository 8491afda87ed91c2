package brirora.lib.showcase;

/** Settings shared by the items of a sequence. */
public class ShowcaseConfig {
    long delay = 0L;

    /** Time before the first item, and between items, in ms. */
    public void setDelay(long delay) {
        this.delay = delay;
    }
}
