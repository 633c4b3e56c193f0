/* Stand-in for the old AdMob SDK (com.google.ads), which is not served: only what auer.view.ADView calls. */
package com.google.ads;

/**
 * Empty here; the SDK's Ad declares loadAd, isReady, stopLoading and setAdListener.
 */
public interface Ad {
}
