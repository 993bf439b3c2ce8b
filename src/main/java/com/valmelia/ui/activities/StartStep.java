package com.valmelia.ui.activities;

/**
 * The steps of the start-up, in order, counted from 1.
 */
final class StartStep {
	static final int INITIAL = 1;
	static final int LOAD_CONFIG = 2;
	static final int LOAD_APPS = 3;
	static final int LOAD_APP_STATES = 4;
	static final int OPEN_APPS = 5;

	/**
	 * A new array on each call, in start-up order.
	 */
	static int[] values() {
		return new int[] { INITIAL, LOAD_CONFIG, LOAD_APPS, LOAD_APP_STATES, OPEN_APPS };
	}
}
