/*
 * Builds a Game for the model tests from protobuf text. newGame merges TYPES with any extra static
 * data, adds one buildable flag per tile and loads the result. frame then feeds one FrameMessage,
 * and unit writes a single unit entry for such a frame. Tests call newGame once, then frame each
 * time the game should advance.
 */
package org.zenveto.proxy.model;

import com.google.protobuf.TextFormat;

import org.zenveto.proxy.messages.GameMessages;
import org.zenveto.proxy.messages.Messages;

/**
 * Starts a game from text-format messages, with a few of BWAPI's types on a 20 x 20 map whose
 * tile (5, 0) is not buildable.
 */
class ModelFixture {

	/**
	 * The ids cross-reference each other. whatBuilds and requiredUnits name unitTypes ids,
	 * groundWeapon names weaponTypes ids, and armorUpgrade, upgradeType and rangeUpgrade name
	 * upgrade ids whose levels a frame sets through upgradeLevels. Only upgrade 7 has prices and a
	 * level cap.
	 */
	static final String TYPES = "selfId: 0 mapWidth: 20 mapHeight: 20 "
			+ "unitTypes { id: 0 name: 'Terran Marine' size: 1 dimensionLeft: 8 dimensionRight: 8 dimensionUp: 9 dimensionDown: 10 groundWeapon: 0 airWeapon: 0 armorUpgrade: 0 whatBuilds: 111 requiredUnits: 111 mineralPrice: 50 supplyRequired: 2 sightRange: 224 } "
			+ "unitTypes { id: 7 name: 'Terran SCV' size: 1 dimensionLeft: 11 dimensionRight: 11 dimensionUp: 11 dimensionDown: 11 groundWeapon: 13 whatBuilds: 106 mineralPrice: 50 supplyRequired: 2 sightRange: 224 } "
			+ "unitTypes { id: 37 name: 'Zerg Zergling' size: 1 dimensionLeft: 8 dimensionRight: 7 dimensionUp: 4 dimensionDown: 11 groundWeapon: 35 armorUpgrade: 3 } "
			+ "unitTypes { id: 58 name: 'Terran Wraith' isFlyer: true cloakingTech: 2 } "
			+ "unitTypes { id: 72 name: 'Protoss Carrier' isFlyer: true size: 3 armor: 4 armorUpgrade: 6 } "
			+ "unitTypes { id: 73 name: 'Protoss Interceptor' isFlyer: true size: 1 groundWeapon: 86 airWeapon: 86 } "
			+ "unitTypes { id: 106 name: 'Terran Command Center' isBuilding: true isFlyingBuilding: true size: 3 armor: 1 tileWidth: 4 tileHeight: 3 dimensionLeft: 58 dimensionRight: 58 dimensionUp: 41 dimensionDown: 41 whatBuilds: 7 mineralPrice: 400 } "
			+ "unitTypes { id: 111 name: 'Terran Barracks' isBuilding: true size: 3 } "
			+ "unitTypes { id: 122 name: 'Terran Engineering Bay' isBuilding: true size: 3 } "
			+ "unitTypes { id: 125 name: 'Terran Bunker' isBuilding: true size: 3 armor: 1 tileWidth: 3 tileHeight: 2 whatBuilds: 7 requiredUnits: 111 mineralPrice: 100 } "
			+ "weaponTypes { id: 0 damageAmount: 6 damageBonus: 1 damageFactor: 1 damageCooldown: 15 damageType: 3 maxRange: 128 upgradeType: 7 rangeUpgrade: 16 rangeBonus: 32 } "
			+ "weaponTypes { id: 13 damageAmount: 5 damageBonus: 1 damageFactor: 1 damageCooldown: 15 damageType: 3 maxRange: 10 upgradeType: 7 } "
			+ "weaponTypes { id: 35 damageAmount: 5 damageBonus: 1 damageFactor: 1 damageCooldown: 8 damageType: 3 maxRange: 15 upgradeType: 10 } "
			+ "weaponTypes { id: 86 damageAmount: 6 damageFactor: 1 damageCooldown: 12 damageType: 3 maxRange: 32 } "
			+ "weaponTypes { id: 12 damageAmount: 20 damageFactor: 1 damageCooldown: 30 damageType: 2 } "
			+ "weaponTypes { id: 11 damageAmount: 20 damageFactor: 2 damageCooldown: 30 damageType: 1 } "
			+ "upgradeTypes { id: 7 mineralPriceBase: 100 mineralPriceFactor: 75 gasPriceBase: 100 gasPriceFactor: 75 maxRepeats: 3 whatUpgrades: 122 } ";

	/**
	 * staticData is appended after TYPES, so it can add fields such as initial units; malformed
	 * text throws TextFormat.ParseException.
	 */
	static Game newGame(String staticData) throws TextFormat.ParseException {
		GameMessages.StaticGameData.Builder b = GameMessages.StaticGameData.newBuilder();
		TextFormat.merge(TYPES + staticData, b);
		// The 400 flags cover the 20 x 20 tiles, and index 5 is tile (5, 0), the only flag set to
		// false.
		for (int i = 0; i < 400; i++) {
			b.addBuildable(i != 5);
		}
		// The game is created, initialised and given the static data in this order before any
		// frame is read.
		Game g = Game.newGame();
		g.init();
		g.readStaticGameData(b.build());
		return g;
	}

	static void frame(Game g, String frame) throws TextFormat.ParseException {
		// Every frame gets frameCount 0; the rest of the text comes from the caller.
		g.readFrameMessage(TextFormat.parse("frameCount: 0 " + frame, Messages.FrameMessage.class));
	}

	/**
	 * A visible, completed unit that exists.
	 */
	static String unit(int id, int player, int type, int x, int y, String more) {
		// The tile is the pixel position divided by 32 and truncated, so (100, 300) gives tile (3,
		// 9). more goes last, inside the same units block.
		return "units { id: " + id + " player: " + player + " type { id: " + type + " } position { x: " + x + " y: " + y
				+ " } tilePosition { x: " + x / 32 + " y: " + y / 32 + " } exists: true visible: true completed: true " + more + " } ";
	}
}
