/*
 * Declares the commands a web ad page sends to native code: page readiness, payout and completion,
 * closing and closability, dialogs, abort, trampoline, web traffic, and starting and ending the
 * open-measurement session.
 */
package app.web.callbacks;

import org.jetbrains.annotations.NotNull;

public interface WebPageCallbacks {
    void pageReady();

    void payoutComplete();

    void adDidComplete();

    void closeAd();

    void setRecoveryPostParameters(@NotNull String params);

    void setClosable(boolean closable);

    void presentDialog(@NotNull String presentDialogJsonString);

    void abort(@NotNull String reason);

    void setTrampoline(@NotNull String trampoline);

    void startWebtraffic(@NotNull String params);

    void startOMSession(@NotNull String params);

    void endOMSession();
}
