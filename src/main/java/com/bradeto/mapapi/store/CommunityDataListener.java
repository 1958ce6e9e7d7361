package com.bradeto.mapapi.store;

import com.bradeto.mapapi.data.Community;

/**
 * The interface for processing results from the Community loader
 */
public interface CommunityDataListener {
    /**
     * Called when the community has loaded.
     * @param community The loaded Community object
     */
    void communityLoaded(Community community);

    /**
     * Called when loading the Community has failed. One of the errors listed in
     * {@link com.bradeto.mapapi.BradetoErrors}
     * @param cid The community Id
     * @param error The error code reported
     */
    void onCommunityError(int cid, int error);
}
