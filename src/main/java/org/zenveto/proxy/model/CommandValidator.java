/*
 * Each check begins with isOwn, and the few that look at prices, tech or placement go on to
 * Game.canMake, Game.canBuildHere or Game.canUpgrade. Every check reaches the game through
 * Game.getInstance, so it judges whichever game newGame made last, not a game passed in. Checks
 * that take a target, position or slot use only the unit's ownership; the extra arguments are
 * there for subclasses that need them.
 */
package org.zenveto.proxy.model;

/**
 * Checks a unit's command before it is queued. This default lets a command through when the unit
 * exists and is this bot's; train, morph and buildAddon also need canMake, build canBuildHere and
 * upgrade canUpgrade. A bot may hand a subclass to Unit.commandableUnit for rules of its own.
 */
public class CommandValidator {

	/**
	 * exists is tested first, so a unit gone from the current frame fails whoever owned it. The ==
	 * comparison works because PlayerManager hands out a single Player object per id.
	 */
	protected boolean isOwn(Unit unit) {
		return unit.exists() && unit.getPlayer() == Game.getInstance().self();
	}

	public boolean canAttackMove(Unit unit, Position position) {
		return isOwn(unit);
	}

	public boolean canAttackUnit(Unit unit, ROUnit target) {
		return isOwn(unit);
	}

	public boolean canBuild(Unit unit, TilePosition position, UnitType type) {
		// The three-argument canBuildHere passes includeVision as false, so a footprint no unit of
		// this bot can see may still pass.
		return isOwn(unit) && Game.getInstance().canBuildHere(unit, position, type);
	}

	public boolean canBuildAddon(Unit unit, UnitType type) {
		// canMake also requires the unit to be of the type that builds the addon, so a unit of any
		// other type fails here even when the price is covered.
		return isOwn(unit) && Game.getInstance().canMake(unit, type);
	}

	public boolean canBurrow(Unit unit) {
		return isOwn(unit);
	}

	public boolean canCancelAddon(Unit unit) {
		return isOwn(unit);
	}

	public boolean canCancelConstruction(Unit unit) {
		return isOwn(unit);
	}

	public boolean canCancelMorph(Unit unit) {
		return isOwn(unit);
	}

	public boolean canCancelResearch(Unit unit) {
		return isOwn(unit);
	}

	public boolean canCancelTrain(Unit unit) {
		return isOwn(unit);
	}

	/**
	 * The slot is not looked at; the result matches canCancelTrain(unit).
	 */
	public boolean canCancelTrain(Unit unit, int slot) {
		return isOwn(unit);
	}

	public boolean canCancelUpgrade(Unit unit) {
		return isOwn(unit);
	}

	public boolean canCloak(Unit unit) {
		return isOwn(unit);
	}

	public boolean canDecloak(Unit unit) {
		return isOwn(unit);
	}

	public boolean canFollow(Unit unit, ROUnit target) {
		return isOwn(unit);
	}

	public boolean canHaltConstruction(Unit unit) {
		return isOwn(unit);
	}

	public boolean canHoldPosition(Unit unit) {
		return isOwn(unit);
	}

	/**
	 * Only ownership is checked here; the tile is not compared with the map or the footprint.
	 */
	public boolean canLand(Unit unit, TilePosition position) {
		return isOwn(unit);
	}

	public boolean canLift(Unit unit) {
		return isOwn(unit);
	}

	public boolean canLoad(Unit unit, ROUnit target) {
		return isOwn(unit);
	}

	public boolean canMorph(Unit unit, UnitType type) {
		return isOwn(unit) && Game.getInstance().canMake(unit, type);
	}

	public boolean canPatrol(Unit unit, Position position) {
		return isOwn(unit);
	}

	public boolean canRepair(Unit unit, ROUnit target) {
		return isOwn(unit);
	}

	public boolean canResearch(Unit unit, TechType tech) {
		return isOwn(unit);
	}

	public boolean canRightClick(Unit unit, Position position) {
		return isOwn(unit);
	}

	public boolean canRightClick(Unit unit, ROUnit target) {
		return isOwn(unit);
	}

	public boolean canSetRallyPosition(Unit unit, Position position) {
		return isOwn(unit);
	}

	public boolean canSetRallyUnit(Unit unit, ROUnit target) {
		return isOwn(unit);
	}

	public boolean canSiege(Unit unit) {
		return isOwn(unit);
	}

	public boolean canStop(Unit unit) {
		return isOwn(unit);
	}

	public boolean canTrain(Unit unit, UnitType type) {
		return isOwn(unit) && Game.getInstance().canMake(unit, type);
	}

	public boolean canUnburrow(Unit unit) {
		return isOwn(unit);
	}

	public boolean canUnload(Unit unit, ROUnit target) {
		return isOwn(unit);
	}

	public boolean canUnloadAll(Unit unit) {
		return isOwn(unit);
	}

	public boolean canUnloadAll(Unit unit, Position position) {
		return isOwn(unit);
	}

	public boolean canUnsiege(Unit unit) {
		return isOwn(unit);
	}

	public boolean canUpgrade(Unit unit, UpgradeType upgrade) {
		// Game.canUpgrade already compares the owner with self, so what isOwn adds here is the
		// exists test.
		return isOwn(unit) && Game.getInstance().canUpgrade(unit, upgrade);
	}

	public boolean canUseTech(Unit unit, TechType tech) {
		return isOwn(unit);
	}

	public boolean canUseTech(Unit unit, TechType tech, Position position) {
		return isOwn(unit);
	}

	public boolean canUseTech(Unit unit, TechType tech, ROUnit target) {
		return isOwn(unit);
	}
}
