/*
 * A pair of outcome callbacks: completion carries no data, and failure carries the reason as a
 * PellerenError.
 */
package com.pelleren.interfaces;

import com.pelleren.utils.PellerenError;

/**
 * Outcome of a feedback submission.
 */
public interface PellerenListener {
    void onPellerenActionCompleted();

    void onPellerenError(PellerenError error);
}
