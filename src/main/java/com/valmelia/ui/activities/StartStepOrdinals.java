package com.valmelia.ui.activities;

final class StartStepOrdinals {
	/**
	 * Maps each StartStep to a number from 1 to 5, indexed by the step value minus 1.
	 */
	static final int[] ordinals = new int[StartStep.values().length];

	static {
		// Each entry is guarded on its own so a missing field skips only that entry.
		try {
			ordinals[StartStep.INITIAL - 1] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			ordinals[StartStep.LOAD_CONFIG - 1] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			ordinals[StartStep.LOAD_APPS - 1] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			ordinals[StartStep.LOAD_APP_STATES - 1] = 4;
		} catch (NoSuchFieldError e) {
		}
		try {
			ordinals[StartStep.OPEN_APPS - 1] = 5;
		} catch (NoSuchFieldError e) {
		}
	}
}
