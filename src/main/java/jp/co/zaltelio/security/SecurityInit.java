/*
 * Draws one byte from a new SecureRandom on the first call only; a synchronized flag makes later
 * calls do nothing.
 */
package jp.co.zaltelio.security;

import java.security.SecureRandom;

/**
 * Prepares the platform's random number generator before the first SecureRandom is used.
 */
public class SecurityInit {
	private static boolean initialized = false;

	/**
	 * Runs once: makes the platform seed its default SecureRandom provider, so the first nonce
	 * does not come from an unseeded generator.
	 */
	public static synchronized void init() {
		if (!initialized) {
			new SecureRandom().nextBytes(new byte[1]);
			initialized = true;
		}
	}
}
