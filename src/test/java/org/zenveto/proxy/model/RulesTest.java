/*
 * Checks the rules the model derives from static data and frame state: damage, DPS and ranges
 * under upgrades, the distance between unit boxes, and whether a unit may make, build, upgrade or
 * take a command. Each test builds a game with ModelFixture and reads results through new
 * Unit(id), Player and the type lookups.
 */
package org.zenveto.proxy.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.zenveto.proxy.model.ModelFixture.frame;
import static org.zenveto.proxy.model.ModelFixture.newGame;
import static org.zenveto.proxy.model.ModelFixture.unit;

import org.junit.Test;

public class RulesTest {

	private static final double DELTA = 1e-9;

	@Test
	public void combatFiguresFollowUpgradesArmorAndSize() throws Exception {
		Game g = newGame("");
		// In TYPES, player 1's keys 3, 16 and 6 are the zergling armor upgrade, the marine
		// weapon's range upgrade and the carrier armor upgrade. Player 0 holds upgrade 7, which
		// weapons 0 and 13 use, and tech 2, the wraith's cloakingTech.
		frame(g, "players { id: 0 upgradeLevels { key: 7 value: 1 } researchedTechs: 2 } players { id: 1 upgradeLevels { key: 3 value: 1 } upgradeLevels { key: 16 value: 1 } upgradeLevels { key: 6 value: 3 } } "
				+ unit(1, 0, 0, 100, 100, "stimmed: true") + unit(4, 0, 0, 100, 300, "")
				+ unit(2, 1, 37, 244, 100, "") + unit(5, 1, 37, 245, 300, "") + unit(6, 1, 0, 300, 300, "")
				+ unit(7, 1, 125, 400, 400, "") + unit(8, 0, 125, 500, 500, "loadedUnits { id: 1 } loadedUnits { id: 4 }")
				+ unit(9, 1, 72, 600, 600, "interceptorCount: 4") + unit(10, 0, 7, 30, 30, "")
				+ unit(11, 0, 58, 30, 30, "") + unit(12, 1, 58, 30, 30, ""));
		Unit marine = new Unit(1);
		Unit zergling = new Unit(2);
		// weapons level 1 against carapace level 1
		assertEquals(6, marine.getDamagePerShot(zergling), DELTA);
		Player self = g.self();
		Player enemy = g.getPlayer(1);
		// Damage 20 less armor 1 gives 19, and a quarter of that is 4.75, so type 2 against size 3
		// is scaled after armor is taken off.
		assertEquals(4.75, self.getDamagePerShot(WeaponType.getWeaponTypeFromId(12), UnitType.getUnitTypeFromId(106), enemy), DELTA);
		assertEquals(20, self.getDamagePerShot(WeaponType.getWeaponTypeFromId(11), UnitType.TERRAN_SCV, enemy), DELTA);
		// 6 plus one level gives 7, and armor 4 plus three levels of upgrade 6 also gives 7, so
		// nothing gets through and the result floors at 0.5.
		assertEquals(0.5, self.getDamagePerShot(WeaponType.GAUSS_RIFLE, UnitType.PROTOSS_CARRIER, enemy), DELTA);

		// 7 damage every 15 frames gives 7 x 24 / 15 = 11.2 for unit 4. Stim doubles that, and the
		// bunker adds its two loaded marines, 22.4 + 11.2. The carrier gets 6 x 24 / 12 = 12 per
		// interceptor, times 4.
		assertEquals(22.4, marine.getDps(false), DELTA);
		assertEquals(11.2, new Unit(4).getDps(false), DELTA);
		assertEquals(33.6, new Unit(8).getDps(false), DELTA);
		assertEquals(0, new Unit(7).getDps(false), DELTA);
		assertEquals(48, new Unit(9).getDps(false), DELTA);

		assertEquals(128, marine.getGroundRange());
		// Player 1's level of upgrade 16 adds 32 to 128. Both bunkers read 32 above their owner's
		// marine range: 128 + 32 for player 0 and 160 + 32 for player 1.
		assertEquals(160, new Unit(6).getGroundRange());
		assertEquals(160, new Unit(8).getGroundRange());
		assertEquals(192, new Unit(7).getGroundRange());
		assertEquals(384, new Unit(9).getAirRange());

		// From the marine's right edge at 108 to the zergling's left edge at 236 is 128, exactly
		// the range, so the check is inclusive; unit 5 sits one pixel further at 129.
		assertTrue(marine.isInRange(zergling));
		assertFalse(new Unit(4).isInRange(new Unit(5)));
		assertFalse(new Unit(10).isInRange(new Unit(9)));

		assertTrue(new Unit(11).canCloak());
		assertFalse(new Unit(12).canCloak());
	}

	@Test
	public void distanceIsTheGapBetweenTheBoxes() throws Exception {
		Game g = newGame("");
		frame(g, unit(1, 0, 0, 100, 100, "") + unit(2, 1, 37, 150, 100, "") + unit(3, 1, 37, 50, 100, "")
				+ unit(4, 1, 37, 100, 150, "") + unit(5, 1, 37, 200, 200, ""));
		Unit marine = new Unit(1);
		// The edge gaps are 142 - 108 = 34, 92 - 57 = 35 and 146 - 110 = 36. Diagonally the boxes
		// are 84 and 86 apart, about 120.2, which reads as 120.
		assertEquals(34, marine.getDistance((ROUnit) new Unit(2)));
		assertEquals(35, marine.getDistance((ROUnit) new Unit(3)));
		assertEquals(36, marine.getDistance((ROUnit) new Unit(4)));
		assertEquals(120, marine.getDistance((ROUnit) new Unit(5)));
	}

	@Test
	public void canMakeNeedsTheBuilderPriceSupplyAndRequiredUnits() throws Exception {
		Game g = newGame("");
		String units = unit(1, 0, 106, 100, 100, "") + unit(2, 0, 7, 300, 300, "") + unit(5, 1, 37, 400, 400, "");
		frame(g, units + "players { id: 0 minerals: 100 supplyUsed: 4 supplyTotal: 20 }");
		Unit cc = new Unit(1);
		Unit scv = new Unit(2);
		// The SCV's whatBuilds is 106, and 50 minerals and 2 supply fit. The bunker also needs
		// type 111, which only the next frame lists.
		assertTrue(cc.canMake(UnitType.TERRAN_SCV));
		assertFalse(scv.canMake(UnitType.TERRAN_SCV));
		assertFalse(scv.canMake(UnitType.TERRAN_BUNKER));
		assertRefused(() -> new Unit(5).stop());

		frame(g, units + unit(3, 0, 111, 200, 500, "") + "players { id: 0 minerals: 100 supplyUsed: 4 supplyTotal: 20 }");
		assertTrue(scv.canMake(UnitType.TERRAN_BUNKER));

		frame(g, units + "players { id: 0 minerals: 40 supplyUsed: 4 supplyTotal: 20 }");
		assertFalse(cc.canMake(UnitType.TERRAN_SCV));
		assertRefused(() -> cc.train(UnitType.TERRAN_SCV));

		frame(g, units + "players { id: 0 minerals: 100 supplyUsed: 19 supplyTotal: 20 }");
		assertFalse(cc.canMake(UnitType.TERRAN_SCV));
	}

	@Test
	public void canBuildHereNeedsTheMapFreeTilesAndSight() throws Exception {
		Game g = newGame("");
		frame(g, unit(2, 0, 7, 48, 48, "") + unit(5, 1, 37, 400, 400, ""));
		Unit scv = new Unit(2);
		UnitType bunker = UnitType.TERRAN_BUNKER;
		// The bunker spans 3 x 2 tiles. (18, 0) runs past column 19, (4, 0) covers unbuildable (5,
		// 0), and (12, 12) covers the zergling's tile. Passing true also rejects (15, 15), far
		// beyond the SCV's 224 sight range from (48, 48).
		assertTrue(scv.canBuildHere(new TilePosition(0, 0), bunker, true));
		assertFalse(scv.canBuildHere(new TilePosition(18, 0), bunker));
		assertFalse(scv.canBuildHere(new TilePosition(4, 0), bunker));
		assertFalse(scv.canBuildHere(new TilePosition(12, 12), bunker));
		assertTrue(scv.canBuildHere(new TilePosition(15, 15), bunker));
		assertFalse(scv.canBuildHere(new TilePosition(15, 15), bunker, true));
	}

	@Test
	public void canUpgradeStopsAtTheLastLevel() throws Exception {
		Game g = newGame("");
		String bay = unit(1, 0, 122, 100, 100, "");
		frame(g, bay + "players { id: 0 minerals: 200 gas: 200 upgradeLevels { key: 7 value: 1 } }");
		UpgradeType weapons = UpgradeType.getUpgradeTypeFromId(7);
		// The next level costs 100 plus 75 per level held, which is 175 minerals and 175 gas: 200
		// covers it and 100 does not. Level 3 equals maxRepeats.
		assertTrue(new Unit(1).canUpgrade(weapons));
		frame(g, bay + "players { id: 0 minerals: 100 gas: 200 upgradeLevels { key: 7 value: 1 } }");
		assertFalse(new Unit(1).canUpgrade(weapons));
		frame(g, bay + "players { id: 0 minerals: 900 gas: 900 upgradeLevels { key: 7 value: 3 } }");
		assertFalse(new Unit(1).canUpgrade(weapons));
	}

	/**
	 * Passes only if the command throws a RuntimeException and the queue of Game.getInstance()
	 * stays empty; the flush also clears that queue for later checks.
	 */
	private static void assertRefused(Runnable command) {
		try {
			command.run();
			fail("the command was let through");
		} catch (RuntimeException e) {
			assertEquals(0, Game.getInstance().flushCommands().getCommandsCount());
		}
	}
}
