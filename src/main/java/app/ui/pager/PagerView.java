package app.ui.pager;

import app.mvp.MvpView;

import org.jetbrains.annotations.NotNull;

/**
 * Colors, heights and border widths are plain ints.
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

    void setMinHeight(int height);

    /**
     * Takes the current page and the total.
     */
    void setPageCount(int current, int total);

    void setPageCountState(int page, int state);

    void setTitleText(@NotNull String title);

    void showCloseButton(int color);

    void showFinishButton(@NotNull String text, int textColor, int backgroundColor, int borderColor, int borderWidth);

    void showNextButton(@NotNull String text, int textColor, int backgroundColor, int borderColor, int borderWidth);

    /**
     * The no-argument form uses no caller color; the overload takes one.
     */
    void showProgressSpinner();

    void showProgressSpinner(int color);
}
