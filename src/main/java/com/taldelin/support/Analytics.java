/*
 * Keeps a shared, synchronized list of page requests. pushState appends a state and flush removes
 * the newest, and after each change link rewires every entry's next pointer to the entry after it.
 * getLastRequest walks from the oldest entry and returns the first one not yet launched, which
 * carries the rest of the chain through setNext.
 */
package com.taldelin.support;

import com.taldelin.support.deeplink.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * The page-state stack: the page requests of the pages opened since the last reset, in order. The
 * home screen launches them again (a deep link pushes its pages here first).
 */
public class Analytics {
	private static Analytics instance;
	private final List<RequestParams> states = new ArrayList<RequestParams>();

	public static synchronized Analytics getInstance() {
		if (instance == null) {
			instance = new Analytics();
		}
		return instance;
	}

	/** Forgets every state. */
	public synchronized void reset() {
		states.clear();
	}

	/** Drops the most recent state: the page being left or replaced. */
	public synchronized void flush() {
		if (!states.isEmpty()) {
			// After the tail is removed, the new last entry still points at the removed one, which
			// is why link runs again.
			states.remove(states.size() - 1);
			link();
		}
	}

	/** A snapshot of the request for the stack: same type and parameters, not chained or launched. */
	public RequestParams prepareState(RequestParams params) {
		// This touches no shared state, so it needs no synchronization.
		return params.copy();
	}

	/** Adds the state after the ones already pushed. */
	public synchronized void pushState(RequestParams params) {
		states.add(params);
		link();
	}

	/**
	 * The first state not yet launched, chained to the ones pushed after it; a request of type -1
	 * when there is none.
	 */
	public synchronized RequestParams getLastRequest() {
		for (RequestParams params : states) {
			if (!params.isLaunched()) {
				return params;
			}
		}
		// A new RequestParams is returned instead of null, so callers need no null check.
		return new RequestParams();
	}

	private void link() {
		for (int i = 0; i < states.size(); i++) {
			// For example, with states A, B and C this sets A to B, B to C and C to null.
			states.get(i).setNext(i + 1 < states.size() ? states.get(i + 1) : null);
		}
	}
}
