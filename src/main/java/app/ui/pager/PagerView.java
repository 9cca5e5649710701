/*
 * Declares what a header presenter can drive on a paged header view: showing, hiding or enabling
 * the close, next and finish buttons, the countdown, page indicator and spinner, and setting the
 * title, background color and minimum height.
 */
package app.ui.pager;

import app.mvp.MvpView;

import org.jetbrains.annotations.NotNull;

/**
 * Colors and sizes are plain ints.
 */
public interface PagerView extends MvpView<HeaderPresenter> {
    void disableCloseButton();

    void enableCloseButton();

    void hideCountDown();

    void hideFinishButton();

    void hideNextButton();

    void hidePageCount();

    void hideProgressSpinner();

    void setBackgroundColor(int color);

    void setCountDown(@NotNull String text);

    /**
     * Height is taken in dp, as are the button sizes below, while every color is a plain int.
     */
    void setMinHeight(int heightInDp);

    /**
     * Takes the number of pages and the color of their lines.
     */
    void setPageCount(int numberOfPages, int lineColor);

    void setPageCountState(int currentPage, int color);

    void setTitleText(@NotNull String title);

    void showCloseButton(int color);

    void showFinishButton(@NotNull String text, int backgroundColor, int chevronColor, int heightInDp, int widthInDp);

    void showNextButton(@NotNull String text, int backgroundColor, int chevronColor, int heightInDp, int widthInDp);

    void showProgressSpinner();

    /**
     * This overload shows the spinner in the given color; the one above takes no color.
     */
    void showProgressSpinner(int color);
}
