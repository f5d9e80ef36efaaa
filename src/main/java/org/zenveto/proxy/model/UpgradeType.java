/*
 * Upgrade handles follow the same one-per-id scheme as UnitType, so == compares them.
 * Game.canUpgrade takes prices and the last level from the table, and Player reads the level it
 * has reached from its state, keyed by id.
 */
package org.zenveto.proxy.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenveto.proxy.messages.GameMessages;

/**
 * A handle on an upgrade type id, with its prices from the static game data's table. There is one
 * handle per id.
 */
public class UpgradeType {

	/**
	 * Declared before the constants so that it is already set when their initializers call
	 * getUpgradeTypeFromId.
	 */
	private static final Map<Integer, UpgradeType> handles = new HashMap<Integer, UpgradeType>();
	private static final Map<Integer, GameMessages.UpgradeTypeData> table = new HashMap<Integer, GameMessages.UpgradeTypeData>();

	public static final UpgradeType PROTOSS_PLASMA_SHIELDS = getUpgradeTypeFromId(15);
	public static final UpgradeType UNKNOWN = getUpgradeTypeFromId(62);

	/**
	 * Package-visible so Player.getUpgradeLevel can use it as the key into the player state's
	 * upgrade levels.
	 */
	final int id;

	private UpgradeType(int id) {
		this.id = id;
	}

	public static UpgradeType getUpgradeTypeFromId(int id) {
		synchronized (handles) {
			return handles.computeIfAbsent(id, UpgradeType::new);
		}
	}

	static void readTable(List<GameMessages.UpgradeTypeData> types) {
		for (GameMessages.UpgradeTypeData t : types) {
			table.put(t.getId(), t);
		}
	}

	GameMessages.UpgradeTypeData data() {
		// For an id the table lacks, maxRepeats is 0, so in Game.canUpgrade the test level < 0
		// fails and the upgrade is refused.
		return table.getOrDefault(id, GameMessages.UpgradeTypeData.getDefaultInstance());
	}

	public GameMessages.UpgradeType getTypeMessage() {
		return GameMessages.UpgradeType.newBuilder().setId(id).build();
	}
}
