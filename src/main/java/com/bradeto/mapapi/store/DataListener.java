package com.bradeto.mapapi.store;

/**
 * @hidden
 * Interface that classes that use the DataStore can implement in order to be notified
 * on the receipt of data. T is the class that the listener would receive.
 */
public interface DataListener<T> {
    /**
     * Called when an item is done loading.
     * Only one item is passed per call.
     */
    void onDataLoaded(T data);

    /**
     * Called when the data could not be loaded.
     * @param key The key associated with the failed request.
     * @param error The error code.
     * @param description A description of the error.
     */
    void onDataError(String key, int error, String description);
}
