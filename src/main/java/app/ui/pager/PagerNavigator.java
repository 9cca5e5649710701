package app.ui.pager;

/**
 * Receives show, hide and destroy events with no arguments.
 */
public interface PagerNavigator {
    void onDestroy();

    void onHide();

    void onShow();
}
