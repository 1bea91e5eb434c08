/*
 * Keeps a single map from string keys to observables, so code can subscribe and publish by name.
 * Observers register under a key, and postNotification hands data to everyone registered under
 * that same key.
 */
package com.quademex.azs.lib.bn_observer;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class BnObservingService {

    static BnObservingService mInstance;

    HashMap<String, Observable> mObservables = new HashMap<>();

    BnObservingService() {

    }

    public static BnObservingService getInstance() {
        if (mInstance == null) {
            mInstance = new BnObservingService();
        }
        return mInstance;
    }

    /**
     * The first observer for a key creates its BnObservable, so later posts under that key reach
     * it.
     */
    public void addObserver(String key, Observer observer) {
        Observable obs = mObservables.get(key);
        if (obs == null) {
            obs = new BnObservable();
            mObservables.put(key, obs);
        }
        obs.addObserver(observer);
    }

    public void removeObserver(String key, Observer observer) {
        Observable obs = mObservables.get(key);
        if (obs != null) {
            obs.deleteObserver(observer);
        }
    }

    /**
     * Posting to a key with no observer registered yet does nothing, and the data is not kept for
     * later subscribers.
     */
    public void postNotification(String key, Object data) {
        Observable obs = mObservables.get(key);
        if (obs != null) {
            obs.notifyObservers(data);
        }
    }
}
