package app.ui.pager;

/**
 * Receives the header's finish, close and next taps with no arguments.
 */
public interface PagerNavigator {
    void onCloseClicked();

    void onNextClicked();

    void onFinishClicked();
}
