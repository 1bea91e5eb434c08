/*
 * java.util.Observable delivers notifications only when it is marked changed; this subclass marks
 * it first, so every call notifies.
 */
package com.quademex.azs.lib.bn_observer;

import java.util.Observable;

public class BnObservable extends Observable {

    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }
}
