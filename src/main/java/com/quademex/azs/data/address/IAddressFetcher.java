/*
 * Declares one no-argument method, updateState, for implementers to supply.
 */
package com.quademex.azs.data.address;

public interface IAddressFetcher {
    void updateState();
}
