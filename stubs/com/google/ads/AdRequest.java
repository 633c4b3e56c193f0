/* Stand-in for the old AdMob SDK (com.google.ads), which is not served: only what auer.view.ADView calls. */
package com.google.ads;

public class AdRequest {

	/**
	 * Only two codes; the SDK also has INVALID_REQUEST and INTERNAL_ERROR.
	 */
	public enum ErrorCode { NO_FILL, NETWORK_ERROR }
}
