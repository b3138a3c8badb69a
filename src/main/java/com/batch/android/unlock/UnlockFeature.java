/*
 * Runs the unlock feature: the app sets an unlock listener and a URL listener, redeems a code or
 * restores earlier ones through webservice launches, and gets offers found through URLs or handed
 * over automatically. Offers the runtime could not deliver to the app come back through
 * dispatchOffer and are kept in memory unless the runtime is OFF. They are written to persistent
 * storage by onStop, and popFailedSends later reads them and removes them. Listener setters go
 * through changeState, and app callbacks go through dispatchToApp. One shared instance holds both
 * listeners and the failed-offer list.
 */
package com.batch.android.unlock;

import com.batch.android.BatchCodeListener;
import com.batch.android.BatchRestoreListener;
import com.batch.android.BatchURLListener;
import com.batch.android.BatchUnlockListener;
import com.batch.android.CodeErrorInfo;
import com.batch.android.FailReason;
import com.batch.android.Offer;
import com.batch.android.WebserviceLauncher;
import com.batch.android.core.GooglePlayServicesHelper;
import com.batch.android.core.Logger;
import com.batch.android.core.MissingListenerException;
import com.batch.android.core.PersistentStorage;
import com.batch.android.runtime.ChangeStateRunnable;
import com.batch.android.runtime.FailedOfferHandler;
import com.batch.android.runtime.OfferRunnable;
import com.batch.android.runtime.RuntimeManager;
import com.batch.android.runtime.State;
import com.batch.android.runtime.StateCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements FailedOfferHandler, so offers the runtime fails to hand to the app are passed back
 * here through dispatchOffer.
 */
public class UnlockFeature extends Feature implements FailedOfferHandler
{
    // Failed send cache key
    private static final String         FAILED_SEND_KEY     = "failedSend";
  
    /**
     *  Singleton instance
     */
    private static UnlockFeature        instance            = new UnlockFeature();
    
    /**
     *  The failedSend cache, lazy loaded
     */
    private ArrayList<Offer>            failedSendOffers;
    
    /**
     *  The URL Listener for advanced use
     */
    private BatchURLListener            urlListener;
    
    /**
     *  The Unlock Listener for advanced use
     */
    BatchUnlockListener                 unlockListener;
    
    /**
     *  Adds a failed offer to the list
     * @param offer The Offer to add
     */
    private synchronized void addFailedSend(Offer offer)
    {
        // The list is set back to null by each saveFailedSends, so the first failed offer after a
        // stop creates a fresh list.
        if (failedSendOffers == null)
        {
            failedSendOffers = new ArrayList<Offer>();
        }
        // No duplicate check is made: an offer that fails twice is stored twice.
        failedSendOffers.add(offer);
    }
    
    public static UnlockFeature getInstance()
    {
        return instance;
    }
      
    /**
     *  Saves cached failed sends if there's any
     */
    private synchronized void saveFailedSends()
    {
        // Only a non-empty list is persisted. With a null or empty list, any entry already in
        // storage is left as it is.
        if (failedSendOffers  != null && failedSendOffers.size() > 0)
        {
            Logger.internal("doStop, failed send : " + failedSendOffers.size() + " to save");
            
            // persist reports failure as false. The offers are then not stored, and only their
            // count is logged.
            if (!PersistentStorage.getInstance(RuntimeManager.getInstance().getContext()).persist(FAILED_SEND_KEY, failedSendOffers))
            {
                Logger.error("Error while saving failedSend features, " + failedSendOffers.size()
                      + " features lost");
            }
        }
        else
        {
            Logger.internal("doStop, failed send : nothing to save");
        }
        // Cleared whether or not the save worked, so memory holds no failed offers across a stop.
        // After a failed persist those offers are gone.
        failedSendOffers = null;
    }
    
    /**
     * Only logs warnings. Stored failed sends are not loaded here; they are read only by
     * popFailedSends.
     */
    @Override
    public void onStart()
    {
        //  Warnings
        if (urlListener != null)
        {
            Logger.internal("onStart called with url listener");
        }
        if (unlockListener != null)
        {
            // The ads SDK check runs only when an unlock listener is set, so apps that set no
            // unlock listener get no warning.
            if (!GooglePlayServicesHelper.isAdsSdkAvailable(RuntimeManager.getInstance().getContext()))
            {
                Logger.warning(false, "Batch.Unlock works better with Google Play Services Ads SDK. " +
                        "Please consider to include GooglePlayServices into your apps (the base and ads modules at least), " +
                        "more info at https://sdk-vendor.example/");
            }
        }
    }

    /**
     * After this, getState reports 0, and redeemCode and restore fail with UNEXPECTED_ERROR until
     * an unlock listener is set again.
     */
    @Override
    public void clearListeners()
    {
        unlockListener = null;
        urlListener = null;
    }
    
    
    @Override
    public void onStop()
    {
        // Persists the failed offers collected since the start, then empties the in-memory cache.
        saveFailedSends();
    }

    @Override
    public String getFeatureName()
    {
        return "unlock";
    }
    
    
    /**
     *  Gets the failed send from cache
     */
    public synchronized List<Offer> popFailedSends()
    {
        try
        {
            // A null read means nothing is stored under the key, and the method returns null
            // without touching storage.
            Object rawOffers = PersistentStorage.getInstance(RuntimeManager.getInstance().getContext()).read(FAILED_SEND_KEY);
            if (rawOffers == null)
            {
                Logger.internal("handleFailedSend called, nothing retrieved from storage");
                return null;
            }
            
            // Unchecked cast. A stored object that is not a List throws ClassCastException, which
            // the catch below turns into a null result before the remove call is reached.
            List<Offer> offers = (List<Offer>)rawOffers;
            
            Logger.internal("handleFailedSend called, " + offers.size() + " retrieved");
            
            // Delete entry from cache
            PersistentStorage.getInstance(RuntimeManager.getInstance().getContext()).remove(FAILED_SEND_KEY);

            // An empty stored list is still removed but is reported as null, so callers only need
            // to test for null, never for an empty list.
            if (offers.size() > 0)
            {
                return offers;
            }
        }
        catch (Exception e)
        {
            Logger.error("Error while reading failedSend", e);
        }
        return null;
    }
    
    /**
     *  Dispatch the offer
     */
    @Override
    public synchronized void dispatchOffer(final Offer offer)
    {
        // The choice between keeping and dropping is made inside a state callback, so it uses the
        // runtime state at the time the callback runs.
        RuntimeManager.getInstance().run(new StateCallback() {
            @Override
            public void onState(State state)
            {
                // Offers that failed while stopped are lost, otherwise they are kept for later saving
                if (state == State.OFF)
                {
                    Logger.error("Failed send to app while in stop state, items lost");
                }
                else
                {
                    // Goes through the synchronized addFailedSend, because the callback may run on
                    // a different thread from other users of the list.
                    addFailedSend(offer);
                }
            };
        });
        
    }
    
    /**
     *  Set the unlock listener
     * @param unlockListener
     */
    public void setUnlockListener(final BatchUnlockListener unlockListener)
    {
        // The listener is swapped inside changeState, and run returns the state it was given. The
        // assignment is thus ordered with other state changes, and the state itself stays the
        // same.
        RuntimeManager.getInstance().changeState(new ChangeStateRunnable(){
            @Override
            public State run(State state)
            {
                UnlockFeature.this.unlockListener = unlockListener;

                return state;
            }
        });
    }
    
    /**
     * Returns 1 when an unlock listener is set and 0 otherwise, whatever the URL listener holds.
     */
    @Override
    public int getState()
    {
        // Returns if unlock feature is enabled.
        return (UnlockFeature.this.unlockListener != null
                ? 1 : 0);
    }
    
    /**
     *  Set the URL listener
     * @param listener
     */
    public void setURLListener(final BatchURLListener listener)
    {
        RuntimeManager.getInstance().changeState(new ChangeStateRunnable(){
            @Override
            public State run(State state)
            {
                UnlockFeature.this.urlListener = listener;

                return state;
            }
        });
    }
    
    /**
     *  Execute the redeem code of the developper
     * @param code
     * @param listener
     */
    public void redeemCode(final String code, final BatchCodeListener listener)
    {
        // With no listener there is nobody to tell about the failure, so the call only logs and
        // returns.
        if (listener == null)
        {
            Logger.error(false, "Batch.Unlock.redeemCode called with null BatchCodeListener, aborting");
            return;
        }
        
        // A null code fails with UNEXPECTED_ERROR and a null code argument. A blank code such as "
        // " fails with INVALID_CODE and gets the original untrimmed string back.
        if (code == null)
        {
            Logger.error(false, "Batch.Unlock.redeemCode called with null code");
            listener.onRedeemCodeFailed(null, FailReason.UNEXPECTED_ERROR, null);
            return;
        }
        else if (code.trim().isEmpty())
        {
            Logger.error(false, "Batch.Unlock.redeemCode called with an empty code");
            listener.onRedeemCodeFailed(code, FailReason.INVALID_CODE, null);
            return;
        }
        
        Logger.internal("unlockCode called for code : " + code);
        
        // runIfReady returns whether the task was accepted. The task body may run later, so
        // unlockListener is read inside it and not here.
        boolean sent = RuntimeManager.getInstance().runIfReady(new Runnable() {
            
            @Override
            public void run()
            {
                // An unlock listener is required even though the result goes to the
                // BatchCodeListener. Without one, the request is refused.
                if (unlockListener == null)
                {
                    // The failure is posted with dispatchToApp, so the code listener is called the
                    // same way as a webservice result.
                    RuntimeManager.getInstance().dispatchToApp(new Runnable() {
                        
                        @Override
                        public void run()
                        {
                            Logger.error(false,
                                "Batch.Unlock.redeemCode called without UnlockListener set. You must set an UnlockListener to redeem code");

                            listener.onRedeemCodeFailed(code, FailReason.UNEXPECTED_ERROR, null);
                        }
                    });
                    
                }
                else
                {
                    // A false return means the webservice was not launched, and the listener would
                    // otherwise never hear back. It is told about the failure below.
                    boolean sent = WebserviceLauncher.launchRedeemCodeWebservice(RuntimeManager.getInstance(), code, listener);
                    
                    if (!sent)
                    {
                        RuntimeManager.getInstance().dispatchToApp(new Runnable() {
                            
                            @Override
                            public void run()
                            {
                                listener.onRedeemCodeFailed(code, FailReason.UNEXPECTED_ERROR, null);
                            }
                        });
                        
                    }
                }
            }
        });
        
        // The task was not accepted, so nothing else will reply. The listener is called directly
        // on the caller's thread.
        if (!sent)
        {
            Logger.error(false, "Batch.Unlock.redeemCode called when Batch is not started, "
                    + "you must call Batch.onStart before any other action");
            listener.onRedeemCodeFailed(code, FailReason.UNEXPECTED_ERROR, null);
        }
    }
    
    /**
     *  Get all codes redeemed on this device
     */
    public void restore(final BatchRestoreListener restoreListener)
    {
        // Mirrors redeemCode: a null listener only logs, because there is no one to report to.
        if (restoreListener == null)
        {
            Logger.error(false, "Batch.Unlock.restore called with null BatchRestoreListener, aborting");
            return;
        }
        
        Logger.internal("restore called");
        
        boolean sent = RuntimeManager.getInstance().runIfReady(new Runnable() {
            
            @Override
            public void run()
            {
                // As with redeemCode, an unlock listener must be set before a restore is sent.
                if (unlockListener == null)
                {
                    RuntimeManager.getInstance().dispatchToApp(new Runnable() {
                        
                        @Override
                        public void run()
                        {
                            Logger.error(
                                "Batch.Unlock.restore called without UnlockListener set. You must set an UnlockListener to use restore");

                            restoreListener.onRestoreFailed(FailReason.UNEXPECTED_ERROR);
                        }
                    });
                    
                }
                else
                {
                    // A launch that returns false is turned into an onRestoreFailed call, so the
                    // restore listener always gets an answer.
                    boolean sent = WebserviceLauncher.launchRestoreWebservice(RuntimeManager.getInstance(), restoreListener);
                    
                    if (!sent)
                    {
                        RuntimeManager.getInstance().dispatchToApp(new Runnable() {
                            
                            @Override
                            public void run()
                            {
                                restoreListener.onRestoreFailed(FailReason.UNEXPECTED_ERROR);
                            }
                        });
                        
                    }
                }
            }
        });
        
        // Not accepted by the runtime. The failure is reported at once on the calling thread.
        if (!sent)
        {
            Logger.error(false,
                "Batch.Unlock.restore called when Batch is not started, you must call Batch.onStart before any other action");
            restoreListener.onRestoreFailed(FailReason.UNEXPECTED_ERROR);
        }
    }



    /**
     *  Notify url code unlock
     * @param code
     */
    public void notifyURLWithCode(final String code)
    {
        // The listener is checked twice: here to skip dispatching when none is set, and inside the
        // runnable because it may be cleared before the runnable runs.
        if(urlListener != null)
        {
            RuntimeManager.getInstance().dispatchToApp(new Runnable() {
                @Override
                public void run()
                {
                    if(urlListener != null)
                    {
                        urlListener.onURLWithCodeFound(code);
                    }
                }
            });
        }
    }
    
    public void notifyURLCodeSuccess(final String code, final Offer offer)
    {
        // The callback is wrapped in an OfferRunnable, so the offer stays reachable through
        // getOffer alongside the callback.
        boolean sent = RuntimeManager.getInstance().dispatchToApp(new OfferRunnable() {
            @Override
            public void run()
            {
                if(urlListener != null)
                {
                    urlListener.onURLCodeSuccess(code, offer);
                }
                else
                {
                    // With no URL listener, the offer goes to the unlock listener instead. That is
                    // a second dispatchToApp made from within the first.
                    UnlockFeature.getInstance().dispatchUnlockOffer(offer);
                }
            }

            @Override
            public Offer getOffer()
            {
                return offer;
            }
        });
        // A failed dispatch is only logged internally, and no listener is told.
        if(!sent)
        {
            Logger.internal("urlSchemeCodeUnlockFeature send fail" );
        }
    }
    
    public void notifyURLCodeFailed(final String code, final FailReason reason, final CodeErrorInfo errorInfo)
    {
        // With no URL listener, the failure is dropped without any fallback, unlike the success
        // path.
        RuntimeManager.getInstance().dispatchToApp(new Runnable() {
            @Override
            public void run()
            {
                if(urlListener != null)
                {
                    urlListener.onURLCodeFailed(code, reason, errorInfo);
                }
            }
        });
    }
    
    /**
     *  Dispatch the offer to the developer
     */
    public void dispatchUnlockOffer(final Offer offer)
    {
        // A null offer is ignored, and nothing is dispatched or logged.
        if(offer != null)
        {
            boolean sent = RuntimeManager.getInstance().dispatchToApp(new OfferRunnable() {
                @Override
                public Offer getOffer()
                {
                    return offer;
                }

                @Override
                public void run()
                {
                    // With no unlock listener, the runnable throws MissingListenerException
                    // instead of silently dropping the offer.
                    if (unlockListener == null)
                    {
                        throw new MissingListenerException();
                    }

                    unlockListener.onRedeemAutomaticOffer(offer);
                }
            });
            if(!sent)
            {
                Logger.internal("dispatchUnlockOffer send fail");
            }
        }
        
    }
    
    /**
     *  Checks if the app, has an unlock listener
     */
    public synchronized boolean hasUnlockListener()
    {
        // Synchronized read of the listener. The setter assigns it through changeState and not
        // under this object's lock.
        return unlockListener != null;
    }
    
}
