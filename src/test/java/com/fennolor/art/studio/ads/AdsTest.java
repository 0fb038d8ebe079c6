/*
 * Robolectric tests for the ad helpers, the sponsored card fragment and the video ad manager, each
 * run against a FragmentActivity whose content is a bare FrameLayout. Failures are forced through
 * the static failingLoads counters on the two ad SDK classes and through the ad-list server
 * address. ShadowLooper.idleMainLooper lets posted load and dismiss callbacks run before the
 * assertions. The counters and the content server outlive a single test, so tearDown resets them
 * after every test. The interstitial and video tests deal with ads that may still be loaded from
 * earlier tests before they start counting.
 */
package com.fennolor.art.studio.ads;

import static com.fennolor.art.studio.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cas.car.photo.frames.R;

import com.facebook.ads.AdSettings;
import com.fennolor.art.studio.ads.fragment.NativeAdsFragment;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private FragmentActivity activity;
    private FrameLayout container;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so fragments can be
        // committed to it at once.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        // These counters are static, so a failure count left over from one test would make loads
        // fail in the next.
        AdSettings.failingLoads = 0;
        MobileAds.failingLoads = 0;
        ContentServer.stop();
    }

    @Test
    public void bannerGoesIntoTheContainerAndReportsLoadedOrFailed() {
        final AtomicInteger loaded = new AtomicInteger();
        final AtomicInteger failed = new AtomicInteger();
        BannerAdListener listener = new BannerAdListener() {
            @Override
            public void onBannerLoaded() {
                loaded.incrementAndGet();
            }

            @Override
            public void onBannerFailed() {
                failed.incrementAndGet();
            }
        };
        // Banner loads report through the listener only after the main looper runs, which is why
        // the counters are read after idling.
        AdHelper.loadBannerAd(activity, container, 2, listener);
        ShadowLooper.idleMainLooper();
        assertEquals(1, loaded.get());
        View banner = container.getChildAt(0);
        assertTrue(banner instanceof com.facebook.ads.AdView);
        // The expected minimum height is 250 dp converted to pixels by truncation, so a density of
        // 2.0 expects 500 px.
        assertEquals((int) (250 * activity.getResources().getDisplayMetrics().density), banner.getMinimumHeight());

        AdSettings.failingLoads = 1;
        // A fresh container keeps the first banner's view out of the way; one forced failure
        // should give exactly one onBannerFailed.
        AdHelper.loadBannerAd(activity, new FrameLayout(activity), 1, listener);
        ShadowLooper.idleMainLooper();
        assertEquals(1, failed.get());
    }

    @Test
    public void nativeAdIsBoundIntoTheContainerOrReportsItsError() {
        // A one-slot array lets the anonymous callback overwrite the last outcome, so the later
        // failure replaces "shown".
        final String[] result = new String[1];
        NativeAdCallback callback = new NativeAdCallback() {
            @Override
            public void onNativeError(String message) {
                result[0] = "error: " + message;
            }

            @Override
            public void onNativeShown() {
                result[0] = "shown";
            }
        };
        AdHelper.loadNativeAd(activity, container, callback);
        ShadowLooper.idleMainLooper();
        assertEquals("shown", result[0]);
        assertEquals("Test ad", ((TextView) container.findViewById(R.id.native_ad_title)).getText().toString());
        // One child in the choices container shows that binding added the choices view there.
        assertEquals(1, ((ViewGroup) container.findViewById(R.id.ad_choices_container)).getChildCount());

        AdSettings.failingLoads = 1;
        AdHelper.loadNativeAd(activity, new FrameLayout(activity), callback);
        ShadowLooper.idleMainLooper();
        // The error message reaches the callback unchanged after the "error: " prefix the test
        // adds.
        assertEquals("error: No fill", result[0]);
    }

    @Test
    public void interstitialAlwaysEndsClosed() {
        final AtomicInteger closed = new AtomicInteger();
        AdCallback callback = new AdCallback() {
            @Override
            public void onAdClosed() {
                closed.incrementAndGet();
            }
        };
        // Nothing loads: closed at once (the first call uses up an ad loaded earlier, if any).
        AdSettings.failingLoads = Integer.MAX_VALUE;
        // The null callback shows that the helper accepts a missing callback.
        AdHelper.showInterstitial(activity, null);
        ShadowLooper.idleMainLooper();
        AdHelper.showInterstitial(activity, callback);
        // Closed synchronously: the count is checked before the looper is idled again.
        assertEquals(1, closed.get());

        // The reload after a miss succeeds; the next call shows it and closes after dismissal.
        AdSettings.failingLoads = 0;
        AdHelper.showInterstitial(activity, null);
        ShadowLooper.idleMainLooper();
        AdHelper.showInterstitial(activity, callback);
        // Showing does not close, so the count is still 1 until the looper runs the dismissal.
        assertEquals(1, closed.get());
        ShadowLooper.idleMainLooper();
        assertEquals(2, closed.get());

        // Shown, then its reload fails: still one close for the call.
        AdSettings.failingLoads = Integer.MAX_VALUE;
        AdHelper.showInterstitial(activity, callback);
        ShadowLooper.idleMainLooper();
        // Three closes so far, one for each call made with the callback.
        assertEquals(3, closed.get());
        AdSettings.failingLoads = 0;

        // An ad-free user is never shown one.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("ad_free", true).commit();
        AdHelper.showInterstitial(activity, callback);
        // No idling is needed: the ad-free path closes inside the call.
        assertEquals(4, closed.get());
    }

    @Test
    public void sponsoredCardShowsAdmobNativeAd() {
        NativeAdsFragment fragment = showSponsoredCard(false);
        // The card fills asynchronously, so the test waits for the headline rather than asserting
        // right after the commit.
        waitUntil(() -> "Test ad".equals(headline(fragment)));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.fmlNativeAds).getVisibility());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.bannerAds).getVisibility());
        // The shared RewardManager records that the native path succeeded.
        assertTrue(RewardManager.getInstance().useAdmobNative());
        UnifiedNativeAdView adView = fragment.getView().findViewById(R.id.tnaRoot);
        // The call-to-action view must be registered with the native ad view, not only shown in
        // the layout.
        assertEquals(fragment.getView().findViewById(R.id.ad_call_to_action), adView.getCallToActionView());
    }

    @Test
    public void sponsoredCardFallsBackToAnAdmobBanner() {
        // One failure is taken up by the native load, so the banner load that follows succeeds.
        MobileAds.failingLoads = 1;
        NativeAdsFragment fragment = showSponsoredCard(false);
        FrameLayout banner = fragment.getView().findViewById(R.id.bannerAds);
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        assertTrue(banner.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.fmlNativeAds).getVisibility());
        assertFalse(RewardManager.getInstance().useAdmobNative());
    }

    @Test
    public void sponsoredCardShowsTheOtherAppFromTheAdListWhenAdmobFails() throws Exception {
        ContentServer.start();
        // Two failures cover both the native load and the banner load, leaving the ad list served
        // by ContentServer as the last source.
        MobileAds.failingLoads = 2;
        NativeAdsFragment fragment = showSponsoredCard(false);
        waitUntil(() -> "Collage Maker".equals(headline(fragment)));

        fragment.getView().findViewById(R.id.onClickItem).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The listed app's package becomes a market details link.
        assertEquals("market://details?id=com.example.collage", intent.getDataString());
    }

    @Test
    public void aListedSiteWithoutAnAppThatOpensItOrWithoutAnAddressOpensNothing() throws Exception {
        // The array lets the server handler serve whatever body the test stores there next, so the
        // second card gets a different list.
        final String[] list = {"{\"ads\":[{\"title\":\"Site\",\"url\":\"http://site.example/\"}]}"};
        // Port 0 binds any free loopback port; the actual port is read back for the content.url
        // property.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ads/list.json", exchange -> {
            byte[] body = list[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("content.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // With activity checking on, starting an intent that no installed activity can handle
        // throws, so the click must cope with a site that no app opens.
        shadowOf(activity.getApplication()).checkActivities(true);
        try {
            NativeAdsFragment site = showSponsoredCard(true);
            waitUntil(() -> "Site".equals(headline(site)));
            site.getView().findViewById(R.id.onClickItem).performClick();
            list[0] = "{\"ads\":[{\"title\":\"Nowhere\"}]}";
            NativeAdsFragment nowhere = showSponsoredCard(true);
            waitUntil(() -> "Nowhere".equals(headline(nowhere)));
            nowhere.getView().findViewById(R.id.onClickItem).performClick();
            // Neither the site with no app that opens it nor the entry without a url leaves a
            // started activity behind.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sponsoredCardUsesOnlyTheAdListAfterEnableNetworkAds() throws Exception {
        ContentServer.start();
        // With network ads enabled the card shows the ad-list entry even though no mobile-ads
        // failure is forced.
        NativeAdsFragment fragment = showSponsoredCard(true);
        waitUntil(() -> "Collage Maker".equals(headline(fragment)));
    }

    @Test
    public void sponsoredCardHidesWhenAdmobAndTheAdListFail() {
        // The list is fetched from a loopback port where the test expects the fetch to fail, and
        // two failures cover both mobile-ads loads.
        System.setProperty("content.url", "http://127.0.0.1:1/");
        MobileAds.failingLoads = 2;
        NativeAdsFragment fragment = showSponsoredCard(false);
        waitUntil(() -> fragment.getView().findViewById(R.id.fmlNativeAds).getVisibility() == View.GONE);
    }

    @Test
    public void videoAdsAreReadyOnceLoadedAndRewardWhenWatched() {
        VideoAdManager manager = VideoAdManager.getInstance();
        // Both counters at Integer.MAX_VALUE make every reload fail for as long as this part of
        // the test runs.
        MobileAds.failingLoads = Integer.MAX_VALUE;
        AdSettings.failingLoads = Integer.MAX_VALUE;
        // Videos loaded earlier are used up; their reloads fail.
        while (manager.isVideoAdReady() || manager.isFallbackVideoAdReady()) {
            manager.showVideoAd(activity, watched -> { });
            ShadowLooper.idleMainLooper();
        }
        manager.loadVideoAds(activity, null);
        ShadowLooper.idleMainLooper();
        assertFalse(manager.isVideoAdReady());
        assertFalse(manager.isFallbackVideoAdReady());
        final Boolean[] rewarded = new Boolean[1];
        manager.showVideoAd(activity, watched -> rewarded[0] = watched);
        // With nothing ready the callback is called at once with false, before any idling.
        assertEquals(Boolean.FALSE, rewarded[0]);

        MobileAds.failingLoads = 0;
        AdSettings.failingLoads = 0;
        manager.loadVideoAds(activity, null);
        ShadowLooper.idleMainLooper();
        assertTrue(manager.isVideoAdReady());
        // Both kinds load once the counters are cleared; the show then prefers whichever is ready
        // and rewards after the looper runs.
        assertTrue(manager.isFallbackVideoAdReady());
        manager.showVideoAd(activity, watched -> rewarded[0] = watched);
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.TRUE, rewarded[0]);
    }

    /**
     * enableNetworkAds is called before the fragment is attached. commitNow adds it to the
     * activity's content root at once, so getView() is available when this returns.
     */
    private NativeAdsFragment showSponsoredCard(boolean networkAds) {
        NativeAdsFragment fragment = new NativeAdsFragment();
        if (networkAds) {
            fragment.enableNetworkAds();
        }
        fragment.setCornerRadius(16);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static String headline(NativeAdsFragment fragment) {
        // Throws if the fragment has no view yet; callers only use it after showSponsoredCard has
        // attached the fragment.
        return ((TextView) fragment.getView().findViewById(R.id.ad_headline)).getText().toString();
    }
}
