package org.zenveto.proxy.model;

import java.util.ArrayList;
import java.util.List;

import org.zenveto.proxy.messages.GameMessages;
import org.zenveto.proxy.messages.Messages;

/**
 * A player, with the state the client sent in the last frame. The combat figures follow the
 * game's rules from the weapon and unit type tables and the players' upgrade levels.
 */
public class Player {

	private final Game game;
	private final int id;

	/**
	 * Replaced each frame by the player manager.
	 */
	Messages.PlayerState state = Messages.PlayerState.getDefaultInstance();

	Player(Game game, int id) {
		this.game = game;
		this.id = id;
	}

	public int supplyUsed() {
		return state.getSupplyUsed();
	}

	public int supplyTotal() {
		return state.getSupplyTotal();
	}

	/**
	 * The player's units in the current frame.
	 */
	public List<Unit> getUnits() {
		List<Unit> units = new ArrayList<Unit>();
		for (GameMessages.Unit u : game.unitManager.current.values()) {
			if (u.getPlayer() == id) {
				units.add(new Unit(u.getId()));
			}
		}
		return units;
	}

	/**
	 * Counts the units of the type in the current frame, completed or not.
	 */
	public int allUnitCount(UnitType type) {
		int count = 0;
		for (Unit u : getUnits()) {
			if (u.getType() == type) count++;
		}
		return count;
	}

	public int getUpgradeLevel(UpgradeType upgrade) {
		return state.getUpgradeLevelsOrDefault(upgrade.id, 0);
	}

	/**
	 * Base damage plus the bonus for each level of the weapon's upgrade.
	 */
	public int getWeaponDamage(WeaponType weapon) {
		GameMessages.WeaponTypeData w = weapon.data();
		return w.getDamageAmount() + w.getDamageBonus() * getUpgradeLevel(UpgradeType.getUpgradeTypeFromId(w.getUpgradeType()));
	}

	public double getDamagePerShot(WeaponType weapon) {
		return getWeaponDamage(weapon) * weapon.data().getDamageFactor();
	}

	/**
	 * Each hit loses the target's armor and is scaled by the damage type against the target's
	 * size, but never falls below half a point.
	 */
	public double getDamagePerShot(WeaponType weapon, UnitType target, Player targetOwner) {
		int armor = target.armor() + (targetOwner == null ? 0 : targetOwner.getUpgradeLevel(target.armorUpgrade()));
		double perHit = Math.max(0.5, (getWeaponDamage(weapon) - armor) * sizeMultiplier(weapon.data().getDamageType(), target.data().getSize()));
		return perHit * weapon.data().getDamageFactor();
	}

	// damage types: 1 explosive, 2 concussive; sizes: 1 small, 2 medium, 3 large
	private static double sizeMultiplier(int damageType, int size) {
		if (damageType == 2) return size == 2 ? 0.5 : size == 3 ? 0.25 : 1;
		if (damageType == 1) return size == 1 ? 0.5 : size == 2 ? 0.75 : 1;
		return 1;
	}

	public double getDps(UnitType type, boolean vsAir) {
		WeaponType weapon = type.pickWeapon(vsAir);
		return perSecond(getDamagePerShot(weapon), weapon);
	}

	public double getDps(UnitType type, ROUnit target) {
		WeaponType weapon = type.pickWeapon(target.isFlying());
		return perSecond(getDamagePerShot(weapon, target.getType(), target.getPlayer()), weapon);
	}

	// the game runs 24 frames a second
	private static double perSecond(double damagePerShot, WeaponType weapon) {
		int cooldown = weapon.data().getDamageCooldown();
		return cooldown == 0 ? 0 : damagePerShot * 24 / cooldown;
	}

	/**
	 * The weapon's range, with its bonus once the range upgrade is researched.
	 */
	public int getWeaponRange(WeaponType weapon) {
		GameMessages.WeaponTypeData w = weapon.data();
		int level = getUpgradeLevel(UpgradeType.getUpgradeTypeFromId(w.getRangeUpgrade()));
		return w.getMaxRange() + (level > 0 ? w.getRangeBonus() : 0);
	}

	public boolean canCloak(UnitType type) {
		return state.getResearchedTechsList().contains(type.data().getCloakingTech());
	}

	public String toString() {
		return "Player " + id;
	}
}
