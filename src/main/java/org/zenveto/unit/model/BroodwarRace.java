/*
 * Defines four race constants: three concrete races plus a Random option.
 */
package org.zenveto.unit.model;

public enum BroodwarRace {
	Zerg,
	Terran,
	Protoss,
	Random;
}
