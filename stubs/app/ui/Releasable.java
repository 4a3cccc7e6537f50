package app.ui;

/** Stand-in for the UI library's releasable lock: what BackgroundTask kind 0 frees after its job. */
public interface Releasable {
    void release();
}
