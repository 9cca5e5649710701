package app.controller;

import app.cache.store.DialogPresenter;
import app.cache.store.MraidBridge;
import network.NetworkConnectionMonitor;
import app.offer.model.Offer;
import app.presentation.AdUnit;
import app.tracking.OfferRequest;
import app.tracking2.TrackingEvent;
import app.util.AdWebViewClient;
import app.util.EventController;
import app.webview.tracking.TrackerListener;
import app.webview.tracking.TrackerProvider;

import kotlinx.coroutines.ExperimentalCoroutinesApi;
import kotlinx.coroutines.channels.ReceiveChannel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds the per-ad values on top of the shared provider. Their types match createAdPresenter's
 * parameters, so these getters can feed it directly.
 */
@ExperimentalCoroutinesApi
public interface ExtendedComponentProvider extends SdkComponentProvider {
    @NotNull
    Offer getAdMarkup();

    @NotNull
    AdUnit getAdUnit();

    /**
     * Nullable, like createAdPresenter's sessionToken.
     */
    @Nullable
    String getSessionToken();

    long getTimeoutMillis();

    @NotNull
    String getRequestId();

    @NotNull
    TrackerProvider getProgressTracker();

    /**
     * Fits createAdPresenter's receiveChannel parameter as is.
     */
    @NotNull
    ReceiveChannel<TrackingEvent> getEventChannel();

    @NotNull
    OfferRequest getBaseBridge();

    @NotNull
    AdWebViewClient getLoadOptions();

    @NotNull
    EventController getCloseState();

    @NotNull
    MraidBridge getAdDataStore();

    @NotNull
    NetworkConnectionMonitor getCreativeStore();

    @NotNull
    DialogPresenter getAdParams();

    @NotNull
    TrackerListener getViewState();
}
