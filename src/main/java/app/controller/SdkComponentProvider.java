package app.controller;

import android.content.Context;

import app.ads.noop.OmSessionHolder;
import app.ads.preload.CacheApi;
import app.ads.preload.MraidPreloadManager;
import app.ads.preload.PreloadBridge;
import app.cache.store.ImageCache;
import app.cache.store.NetworkClient;
import app.consent.ConsentProvider;
import app.init.Metadata;
import app.init.Storage;
import app.offer.model.Offer;
import app.offer.model.RequiredInfo;
import app.offer.model.UiComponents;
import app.parameters.DeviceParameterCollector;
import app.parameters.PreloadedAdsCollector;
import app.placement.PlacementRegistry;
import app.power.PowerSaveModeListener;
import app.presentation.AdUnit;
import app.storage.SharedDataHandler;
import app.tracking.EventController;
import app.tracking.OfferRequest;
import app.tracking2.TrackingEvent;
import app.util.AdPresenter;
import app.util.CloseableWebViewPresenter;
import app.util.RequiredInfoController;

import com.draratix.android.sdk.analytics.ClientErrorControllerIf;
import com.draratix.android.sdk.assert_.ThreadAssert;
import com.draratix.android.sdk.consent.ConsentStatus;
import com.draratix.android.sdk.network.NetworkController;

import java.util.List;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.ExperimentalCoroutinesApi;
import kotlinx.coroutines.channels.ReceiveChannel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared components. Every getter is non-null except getAdSession.
 */
@ExperimentalCoroutinesApi
public interface SdkComponentProvider {
    @NotNull
    Context getContext();

    @NotNull
    String getSessionId();

    @NotNull
    String getAppId();

    @NotNull
    CoroutineScope getCoroutineScope();

    @NotNull
    NetworkController getNetworkController();

    @NotNull
    DeviceParameterCollector getSessionCache();

    @NotNull
    JsEngine getStateHolder();

    @NotNull
    ClientErrorControllerIf getClientErrorController();

    @NotNull
    PowerSaveModeListener getEventPublisher();

    @NotNull
    CacheApi getPlayerConfig();

    @NotNull
    PreloadedAdsCollector getRenderCache();

    @NotNull
    Storage getStorage();

    @NotNull
    MraidPreloadManager getRequestQueue();

    @NotNull
    SharedDataHandler getPrivacyStore();

    @NotNull
    ConsentStatus getConsentStatus();

    @NotNull
    ConsentProvider getCommandRouter();

    @NotNull
    CoreJsSource getPresenter();

    @NotNull
    EventController getWebTrafficHelper();

    @NotNull
    PlacementRegistry getPlacementStore();

    @NotNull
    ImageCache getPreferences();

    @NotNull
    PreloadBridge getEnvironment();

    @NotNull
    Metadata getMetadata();

    /**
     * May be null; setAdSession accepts null as well.
     */
    @Nullable
    OmSessionHolder getAdSession();

    void setAdSession(@Nullable OmSessionHolder omSessionHolder);

    @NotNull
    NetworkClient getAdSessionFactory();

    @NotNull
    ThreadAssert getThreadAssert();

    /**
     * Gets the provider explicitly, alongside the per-ad values. receiveChannel only supplies
     * events, and a channel of any TrackingEvent subtype fits.
     */
    @NotNull
    AdPresenter createAdPresenter(@NotNull SdkComponentProvider componentProvider, @NotNull Offer offer, @NotNull AdUnit adUnit, @Nullable String sessionToken, long timeoutMillis, @NotNull String requestId, @NotNull ReceiveChannel<? extends TrackingEvent> receiveChannel, @NotNull OfferRequest baseBridge);

    /**
     * Builds a new presenter for the given ad unit and UI settings.
     */
    @NotNull
    CloseableWebViewPresenter createCloseableWebViewPresenter(@NotNull AdUnit adUnit, @NotNull UiComponents uiComponents);

    /**
     * requiredInfos takes a list of any RequiredInfo subtype. The caches and collectors are passed
     * in rather than taken from this provider's getters.
     */
    @NotNull
    RequiredInfoController createRequiredInfoController(@NotNull AdUnit adUnit, @NotNull ImageCache imageCache, @NotNull DeviceParameterCollector sessionCache, @NotNull PreloadedAdsCollector renderCache, @NotNull UiComponents uiComponents, @NotNull List<? extends RequiredInfo> requiredInfos);
}
