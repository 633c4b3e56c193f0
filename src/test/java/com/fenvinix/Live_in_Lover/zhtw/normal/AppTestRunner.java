/*
 * Changes only how Robolectric builds the class loader for each test method; everything else about
 * running the tests is left to RobolectricTestRunner.
 */
package com.fenvinix.Live_in_Lover.zhtw.normal;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Keeps MicroEmulator, the game's MIDlet and httpclient out of Robolectric's sandbox, so that the
 * Activity, the emulator and the MIDlet share one MIDletBridge, and httpclient is not shadowed by
 * android-all's old org.apache.http classes.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default configuration for the method, so Robolectric's own rules stay
		// and only these exclusions are added. Packages are matched by name prefix, which is why
		// each name ends in a dot.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.microemu.")
				.doNotAcquirePackage("com.barteo.")
				.doNotAcquirePackage("nanoxml.")
				.doNotAcquirePackage("current.")
				.doNotAcquirePackage("unnamed.")
				.doNotAcquirePackage("org.apache.http.")
				// sandboxes are cached by a key that ignores the packages above but not this
				.doNotAcquireClass("org.microemu.MIDletBridge")
				.build();
	}
}
