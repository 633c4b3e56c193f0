/* Stand-in for the old AdMob SDK (com.google.ads), which is not served: only what auer.view.ADView calls. */
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	final int width, height;

	/**
	 * Package-private here; the SDK's AdSize constructor is public, with getWidth and getHeight.
	 */
	AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
