// Stand-in for the OverlayManager library (de.android1.overlaymanager.lazyload): a lazy load that failed.
package de.android1.overlaymanager.lazyload;

public class LazyLoadException extends Exception {
}
