package org.zenveto.proxy.example;

import java.util.HashSet;
import java.util.Set;

import org.zenveto.proxy.ProxyBot;
import org.zenveto.proxy.model.Game;
import org.zenveto.proxy.model.Player;
import org.zenveto.proxy.model.Position;
import org.zenveto.proxy.model.Unit;
import org.zenveto.proxy.model.UnitType;

/**
 * Prints each callback. Each frame it trains an SCV wherever it can and sends each of its units
 * after the nearest enemy unit in range.
 */
public class ExampleBot implements ProxyBot {

	private final Game game;

	/**
	 * The other players' units in view, as the callbacks report them; the game has no call that
	 * lists all units.
	 */
	private final Set<Unit> enemies = new HashSet<Unit>();

	public ExampleBot(Game game) {
		this.game = game;
	}

	@Override public void onStart() {
		System.out.println("onStart");
	}

	@Override public void onFrame() {
		System.out.println("onFrame");
		for (Unit unit : game.self().getUnits()) {
			if (unit.canMake(UnitType.TERRAN_SCV)) {
				unit.train(UnitType.TERRAN_SCV);
			}
			Unit nearest = null;
			for (Unit enemy : enemies) {
				// an enemy that is not in the current frame would be measured where it was last seen
				if (enemy.exists() && unit.isInRange(enemy) && (nearest == null || unit.getDistance(enemy) < unit.getDistance(nearest))) {
					nearest = enemy;
				}
			}
			if (nearest != null) {
				unit.attack(nearest);
			}
		}
	}

	@Override public void onEnd(boolean isWinner) {
		System.out.println("onEnd " + isWinner);
	}

	@Override public void onSendText(String text) {
		System.out.println("onSendText " + text);
	}

	@Override public void onReceiveText(Player player, String text) {
		System.out.println("onReceiveText " + player + " " + text);
	}

	@Override public void onPlayerLeft(Player player) {
		System.out.println("onPlayerLeft " + player);
	}

	@Override public void onNukeDetect(Position target) {
		System.out.println("onNukeDetect " + target);
	}

	@Override public void onUnitCreate(Unit unit) {
		System.out.println("onUnitCreate " + unit);
		if (unit.getPlayer() != game.self()) {
			enemies.add(unit);
		}
	}

	@Override public void onUnitShow(Unit unit) {
		System.out.println("onUnitShow " + unit);
		if (unit.getPlayer() != game.self()) {
			enemies.add(unit);
		}
	}

	@Override public void onUnitRenegade(Unit unit) {
		System.out.println("onUnitRenegade " + unit);
	}

	@Override public void onUnitMorph(Unit unit) {
		System.out.println("onUnitMorph " + unit);
	}

	@Override public void onUnitHide(Unit unit) {
		System.out.println("onUnitHide " + unit);
		enemies.remove(unit);
	}

	@Override public void onUnitDestroy(Unit unit) {
		System.out.println("onUnitDestroy " + unit);
		enemies.remove(unit);
	}

	@Override public void onDroppedConnection() {
		System.out.println("onDroppedConnection");
	}
}
