/*
 * Feeds a Game the fixture's static data and frame strings, then checks what Unit, Player and
 * UnitType report. A Unit made with new Unit(id) reads whatever the game holds for that id, so an
 * object made earlier sees each later frame. The second frame shows what is kept once a unit
 * leaves view.
 */
package org.zenveto.proxy.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.zenveto.proxy.model.ModelFixture.frame;
import static org.zenveto.proxy.model.ModelFixture.newGame;
import static org.zenveto.proxy.model.ModelFixture.unit;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class GameTest {

	@Test
	public void botSeesWhatTheClientSentFrameAfterFrame() throws Exception {
		Game g = newGame("units { id: 1 initialType { id: 106 } initialPosition { x: 64 y: 48 } initialHitPoints: 1500 }");
		// The training queue holds type id 7 and the target holds id 1, and they read back as
		// TERRAN_SCV and as the command center.
		frame(g, unit(1, 0, 106, 64, 48, "hitPoints: 1500 trainingQueue { id: 7 }")
				+ unit(2, 0, 7, 200, 200, "hitPoints: 60 target { id: 1 }")
				+ "players { id: 0 supplyUsed: 4 supplyTotal: 20 }");
		Unit cc = new Unit(1);
		Unit scv = new Unit(2);
		assertEquals(Arrays.asList(UnitType.TERRAN_SCV), cc.getTrainingQueue());
		assertEquals(cc, scv.getTarget());
		assertNull(cc.getAddon());
		assertEquals(4, g.self().supplyUsed());
		assertEquals(20, g.self().supplyTotal());
		assertEquals(new HashSet<Unit>(Arrays.asList(cc, scv)), new HashSet<Unit>(g.self().getUnits()));
		assertEquals(1, g.self().allUnitCount(UnitType.TERRAN_SCV));

		scv.stop();
		assertEquals(1, g.flushCommands().getCommandsCount());
		// Flushing drains the queue, so the stop goes out once and a second flush finds nothing.
		assertEquals(0, g.flushCommands().getCommandsCount());

		// the SCV leaves view
		frame(g, unit(1, 0, 106, 64, 48, "hitPoints: 1400") + "players { id: 0 supplyUsed: 4 supplyTotal: 20 }");
		assertEquals(1400, cc.getHitPoints());
		assertEquals(1500, cc.getPreviousUnitData().getHitPoints());
		// The SCV is absent from this frame, so it no longer exists. It keeps its last type, owner
		// and position but drops out of allUnitCount.
		assertFalse(scv.exists());
		assertSame(UnitType.TERRAN_SCV, scv.getType());
		assertSame(g.self(), scv.getPlayer());
		assertEquals(new Position(200, 200), scv.getLastKnownPosition());
		assertEquals(0, g.self().allUnitCount(UnitType.TERRAN_SCV));
		assertEquals("Terran Command Center", cc.getInitialType().getName());
		assertEquals(new Position(64, 48), cc.getInitialPosition());
		assertEquals(1500, cc.getInitialHitPoints());
		assertEquals(UnitType.UNKNOWN, new Unit(3).getType());
	}

	@Test
	public void anUnseenBuildingWithNoPastIsNotFlying() throws Exception {
		Game g = newGame("");
		frame(g, "units { id: 1 type { id: 106 } exists: true }");
		// Type 106 may fly, but with no visible flag and no earlier frame the unit reads as
		// landed.
		assertFalse(new Unit(1).isFlying());
	}

	@Test
	public void unknownIdsReadAsNothing() {
		UnitType t = UnitType.getUnitTypeFromId(999);
		assertEquals("Unknown", t.getName());
		assertSame(WeaponType.NONE, t.groundWeapon());
		assertEquals(0, t.tileWidth());
	}

	@Test
	public void buildingsCoverTheirTilesAndUnitsTheirPixelBox() throws Exception {
		Game g = newGame("");
		// The command center covers 4 by 3 tiles from (1, 1), giving 12; the marine's box reaches
		// 8 left, 8 right, 9 up and 10 down from (40, 40).
		frame(g, unit(1, 0, 106, 96, 80, "tilePosition { x: 1 y: 1 }") + unit(2, 0, 0, 40, 40, ""));
		assertEquals(12, new Unit(1).getBuildTilePositions().size());
		// pixels 32 to 48 across and 31 to 50 down
		assertEquals(new HashSet<TilePosition>(Arrays.asList(new TilePosition(1, 0), new TilePosition(1, 1))),
				new Unit(2).getBuildTilePositions());
	}
}
