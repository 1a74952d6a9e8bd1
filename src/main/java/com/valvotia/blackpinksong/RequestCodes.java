package com.valvotia.blackpinksong;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out request codes, so no two PendingIntents of the app match as one
public final class RequestCodes {

	/**
	 * Starts at 1000, so the first code handed out is 1001.
	 */
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		// Atomic, so callers on different threads never receive the same code.
		return lastCode.incrementAndGet();
	}
}
