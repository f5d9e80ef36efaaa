/*
 * Handles are shared per id through the handles map, so UnitType values compare with ==, as
 * Game.canMake and Player.allUnitCount do. Every figure is read from the static table on each
 * call, so a handle made before Game.readStaticGameData fills the table sees the table's later
 * data.
 */
package org.zenveto.proxy.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenveto.proxy.messages.GameMessages;

/**
 * A handle on a unit type id. Its figures come from the static game data's table; an id the table
 * lacks reads as zero, false, WeaponType.NONE and the name "Unknown". There is one handle per id.
 */
public class UnitType {

	/**
	 * handles must be declared before the constants: static fields initialize in text order, and
	 * the constants call getUnitTypeFromId, which would otherwise find handles still null.
	 */
	private static final Map<Integer, UnitType> handles = new HashMap<Integer, UnitType>();
	/**
	 * The table is static and readTable only puts, never clears, so entries from an earlier
	 * readStaticGameData stay unless the same id comes again.
	 */
	private static final Map<Integer, GameMessages.UnitTypeData> table = new HashMap<Integer, GameMessages.UnitTypeData>();

	public static final UnitType TERRAN_SCV = getUnitTypeFromId(7);
	public static final UnitType PROTOSS_CARRIER = getUnitTypeFromId(72);
	public static final UnitType PROTOSS_INTERCEPTOR = getUnitTypeFromId(73);
	public static final UnitType TERRAN_BUNKER = getUnitTypeFromId(125);
	public static final UnitType UNKNOWN = getUnitTypeFromId(233);

	private final int id;

	private UnitType(int id) {
		this.id = id;
	}

	public static UnitType getUnitTypeFromId(int id) {
		synchronized (handles) {
			// The lock stops two callers from creating separate handles for one id, which would
			// break == comparisons.
			return handles.computeIfAbsent(id, UnitType::new);
		}
	}

	/**
	 * Keyed by id, so a later entry with the same id replaces the earlier one.
	 */
	static void readTable(List<GameMessages.UnitTypeData> types) {
		for (GameMessages.UnitTypeData t : types) {
			table.put(t.getId(), t);
		}
	}

	GameMessages.UnitTypeData data() {
		// For an id the table lacks, the default instance gives 0 for each number and false for
		// each flag.
		return table.getOrDefault(id, GameMessages.UnitTypeData.getDefaultInstance());
	}

	public GameMessages.UnitType getTypeMessage() {
		return GameMessages.UnitType.newBuilder().setId(id).build();
	}

	public String getName() {
		return data().getName();
	}

	public boolean isBuilding() {
		return data().getIsBuilding();
	}

	public boolean isFlyer() {
		return data().getIsFlyer();
	}

	public boolean isFlyingBuilding() {
		return data().getIsFlyingBuilding();
	}

	public WeaponType groundWeapon() {
		return WeaponType.getWeaponTypeFromId(data().getGroundWeapon());
	}

	public WeaponType airWeapon() {
		return WeaponType.getWeaponTypeFromId(data().getAirWeapon());
	}

	/**
	 * Player.getDps passes target.isFlying(), so a flying target is measured against the air
	 * weapon.
	 */
	public WeaponType pickWeapon(boolean vsAir) {
		return vsAir ? airWeapon() : groundWeapon();
	}

	public int armor() {
		return data().getArmor();
	}

	public UpgradeType armorUpgrade() {
		return UpgradeType.getUpgradeTypeFromId(data().getArmorUpgrade());
	}

	public int dimensionLeft() {
		return data().getDimensionLeft();
	}

	public int dimensionRight() {
		return data().getDimensionRight();
	}

	public int dimensionUp() {
		return data().getDimensionUp();
	}

	public int dimensionDown() {
		return data().getDimensionDown();
	}

	/**
	 * An id the table lacks has a width of 0, so TilePosition.getTilePositions yields an empty
	 * footprint and Game.canBuildHere finds no tile to refuse.
	 */
	public int tileWidth() {
		return data().getTileWidth();
	}

	public int tileHeight() {
		return data().getTileHeight();
	}
}
