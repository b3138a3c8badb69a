/*
 * Sets up the AATKit ad SDK once per manager and routes its callbacks to listeners for each
 * placement. The constructor initialises the SDK with consent settings and one dispatching
 * delegate. Callers then register their own Delegate under a placement id with registerDelegate.
 * Each placement event is looked up in the delegates map and forwarded, or dropped when nothing is
 * registered for that id. reconfigure recomputes consent from the current stored answers and
 * pushes it to the running SDK. Events not tied to a placement, namely ad rules and unknown bundle
 * id, are ignored.
 */
package com.mobile.bizo.videolibrary;

import android.app.Application;
import android.content.Context;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.AATKit.Delegate;
import com.intentsoftware.addapptr.AATKitConfiguration;
import com.intentsoftware.addapptr.AATKitRuntimeConfiguration;
import com.intentsoftware.addapptr.BannerPlacementLayout;
import com.intentsoftware.addapptr.ConsentAutomatic;
import com.intentsoftware.addapptr.ad.VASTAdData;
import com.mobile.bizo.common.AppLibraryActivity;

import java.util.HashMap;
import java.util.Map;

public class AATKitManager {
    /**
     * Keyed by placement id and holding at most one delegate per id, so a second registration for
     * the same id replaces the first.
     */
    protected Map<Integer, Delegate> delegates = new HashMap<Integer, AATKit.Delegate>();

    public AATKitManager(Context context) {
        initSdk(context);
    }

    protected void initSdk(Context context) {
        // The SDK configuration takes an Application, hence the cast of the application context.
        AATKitConfiguration configuration = new AATKitConfiguration((Application) context.getApplicationContext());
        // Forwards every placement event to the delegate registered for that placement
        Delegate aatkitDelegate = new Delegate() {
            @Override
            public void aatkitHaveAd(int placementIndex) {
                Delegate delegate = delegates.get(placementIndex);
                if (delegate != null)
                    delegate.aatkitHaveAd(placementIndex);
            }

            @Override
            public void aatkitNoAd(int placementIndex) {
                Delegate delegate = delegates.get(placementIndex);
                if (delegate != null)
                    delegate.aatkitNoAd(placementIndex);
            }

            @Override
            public void aatkitHaveAdForPlacementWithBannerView(int placementIndex, BannerPlacementLayout layout) {
                Delegate delegate = delegates.get(placementIndex);
                if (delegate != null)
                    delegate.aatkitHaveAdForPlacementWithBannerView(placementIndex, layout);
            }

            @Override
            public void aatkitObtainedAdRules(boolean success) {}

            @Override
            public void aatkitUnknownBundleId() {}

            @Override
            public void aatkitShowingEmpty(int placementIndex) {
                Delegate delegate = delegates.get(placementIndex);
                if (delegate != null)
                    delegate.aatkitShowingEmpty(placementIndex);
            }

            @Override
            public void aatkitPauseForAd(int placementIndex) {
                Delegate delegate = delegates.get(placementIndex);
                if (delegate != null)
                    delegate.aatkitPauseForAd(placementIndex);
            }

            @Override
            public void aatkitResumeAfterAd(int placementIndex) {
                Delegate delegate = delegates.get(placementIndex);
                if (delegate != null)
                    delegate.aatkitResumeAfterAd(placementIndex);
            }

            @Override
            public void aatkitHaveVASTAd(int placementIndex, VASTAdData vastAdData) {
                Delegate delegate = delegates.get(placementIndex);
                if (delegate != null)
                    delegate.aatkitHaveVASTAd(placementIndex, vastAdData);
            }

            @Override
            public void aatkitUserEarnedIncentive(int placementIndex) {
                Delegate delegate = delegates.get(placementIndex);
                if (delegate != null)
                    delegate.aatkitUserEarnedIncentive(placementIndex);
            }
        };

        configuration.setUseDebugShake(false);
        // The init configuration is passed where an AATKitRuntimeConfiguration is expected, so
        // AATKitConfiguration is a subtype and gets the same consent rules that reconfigure uses.
        applyConsent(context, configuration);

        configuration.setDelegate(aatkitDelegate);
        AATKit.init(configuration);
    }

    public void reconfigure(Context context) {
        // A fresh runtime configuration carries only the recomputed consent; the delegate and the
        // debug-shake setting from init are not part of it.
        AATKitRuntimeConfiguration aatKitRuntimeConfiguration = new AATKitRuntimeConfiguration();
        applyConsent(context, aatKitRuntimeConfiguration);
        AATKit.reconfigure(aatKitRuntimeConfiguration);
    }

    /**
     * The consent-required flag comes straight from isGDPRRequired. Simple consent is mapped as
     * follows: GDPR accepted with personalized ads accepted gives OBTAINED, and GDPR accepted with
     * personalized ads declined gives WITHHELD. GDPR not accepted gives UNKNOWN whatever the
     * personalized answer is. Detailed consent is left to ConsentAutomatic.
     */
    protected void applyConsent(Context context, AATKitRuntimeConfiguration aatKitRuntimeConfiguration) {
        aatKitRuntimeConfiguration.setConsentRequired(AppLibraryActivity.isGDPRRequired(context));
        aatKitRuntimeConfiguration.setSimpleConsent(AppLibraryActivity.isGDPRAccepted(context) ? (AppLibraryActivity.isPersonalizedAdsAccepted(context) ? AATKit.Consent.OBTAINED : AATKit.Consent.WITHHELD) : AATKit.Consent.UNKNOWN);
        aatKitRuntimeConfiguration.setDetailedConsent(new ConsentAutomatic());
    }

    public void registerDelegate(int placementId, Delegate delegate) {
        // Overwrites any delegate already registered for this id.
        delegates.put(placementId, delegate);
    }

    /** Removes the placement's delegate only while it is the given one, not a later registration. */
    public void unregisterDelegate(int placementId, Delegate delegate) {
        delegates.remove(placementId, delegate);
    }
}
