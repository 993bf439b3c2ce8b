/*
 * Builds a table indexed by each StartStep constant minus one, giving INITIAL through OPEN_APPS
 * the ordinals 1 to 5.
 */
package com.valmelia.ui.activities;

final class StartStepOrdinals {
	static final int[] ordinals = new int[StartStep.values().length];

	static {
		ordinals[StartStep.INITIAL - 1] = 1;
		ordinals[StartStep.LOAD_CONFIG - 1] = 2;
		ordinals[StartStep.LOAD_APPS - 1] = 3;
		ordinals[StartStep.LOAD_APP_STATES - 1] = 4;
		ordinals[StartStep.OPEN_APPS - 1] = 5;
	}
}
