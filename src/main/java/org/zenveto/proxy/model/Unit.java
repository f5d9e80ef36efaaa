/*
 * Wraps a unit id so callers can read that unit's state and give it orders. Reads go through
 * getMessage, which returns a fixed snapshot if one was given and otherwise asks the game's unit
 * manager for the current message by id. Most getters return a neutral default (0, false, INVALID,
 * UNKNOWN or an empty collection) when that message is null, while type, player, completion and
 * the getLastKnown helpers fall back to the previous message. Each order method asks the
 * CommandValidator first, throws a RuntimeException if it refuses, and otherwise builds a Command
 * naming this unit and queues it with the game's command manager. Distance, range and damage
 * helpers combine type dimensions, the owner's upgrades and loaded units, and equality and hashing
 * use only the id.
 */
package org.zenveto.proxy.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zenveto.proxy.messages.GameMessages;
import org.zenveto.proxy.messages.GameMessages.CommandType;

public class Unit implements ROUnit {

	/**
	 * Captured once at construction from Game.getInstance(). Every lookup of unit data and
	 * players, and every queued command, goes through this reference's managers.
	 */
	private final Game game = Game.getInstance();
	
	/**
	 * The only identity this object carries. equals and hashCode use it alone, and the unit
	 * manager's lookups are keyed by it.
	 */
	private final int id;
	
	/**
	 * Asked before any order is queued; a refusal makes the order method throw and queue nothing.
	 * The id-only constructors take it from the game, while commandableUnit lets a caller supply
	 * another one.
	 */
	private final CommandValidator validator;
	
	/**
	 * When non-null this snapshot replaces live lookups: getMessage returns it and
	 * getPreviousMessage returns null, so the object is a frozen view of one earlier state. Only
	 * the private constructor sets it, called from getPreviousUnitData.
	 */
	private final GameMessages.Unit fixedMessage;
			
	/**
	 * Live view of the id whose orders are checked by the game's validator. Reads follow whatever
	 * the unit manager holds at the time of each call.
	 */
	public Unit(int id) {
		this.id = id;
		this.validator = game.getValidator();		
		this.fixedMessage = null;
	}
	
	/**
	 * Live view whose orders are checked by the given validator instead of the game's.
	 */
	public Unit(int id, CommandValidator validator) {
		this.id = id;
		this.validator = validator;		
		this.fixedMessage = null;
	}
	
	/**
	 * Snapshot view built by getPreviousUnitData. It still takes the game's validator, so an order
	 * given through it is validated and queued for the same id like any other.
	 */
	private Unit(int id, GameMessages.Unit fixedMessage) {
		this.id = id;
		this.validator = game.getValidator();		
		this.fixedMessage = fixedMessage;
	}	
		
	/**
	 * Returns a new live view with the same id and the given validator. It drops any snapshot, and
	 * because equality uses only the id it equals this object.
	 */
	public Unit commandableUnit(CommandValidator validator) {
		return new Unit(this.id, validator);
	}
	
	/**
	 * Source of current data for nearly every getter. The result may be null, which is why each
	 * getter checks it before reading a field. Getters call this again instead of caching it, so
	 * each call may do a fresh lookup.
	 */
	private GameMessages.Unit getMessage() {
		if (fixedMessage != null) {
			return fixedMessage;
		}
		
		return game.unitManager.getMessage(id);
	}
	
	/**
	 * Initial data is looked up live even on a snapshot view, so the getInitial methods give the
	 * same values for a snapshot and a live view of one id.
	 */
	private GameMessages.Unit getInitialMessage() {				
		return game.unitManager.getInitialMessage(id);
	}

	/**
	 * Returns null on a snapshot view, so a snapshot has no history of its own. Its
	 * getPreviousUnitData is null, and the getLastKnown fallbacks stop at the snapshot's own data.
	 */
	private GameMessages.Unit getPreviousMessage() {		
		if (fixedMessage != null) {
			return null;
		}
		
		return game.unitManager.getPreviousMessage(id);
	}	
	
	/**
	 * Wire form of a unit reference: only the id is sent. Order messages use it for both self and
	 * target.
	 */
	public GameMessages.UnitId toMessage() {
		GameMessages.UnitId.Builder b = GameMessages.UnitId.newBuilder();
		b.setId(id);
		return b.build();
	}

	/**
	 * Equal to any ROUnit with the same id, including other implementations and snapshot views.
	 * Live and snapshot views of one unit therefore compare equal and collapse into one entry in
	 * sets.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof ROUnit)) {
			return false;
						
		}
		ROUnit u = (ROUnit) obj;
		if (this.id == u.getID()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Consistent with equals, since both depend only on the id.
	 */
	@Override
	public int hashCode() {	
		return id;
	}
	
	/**
	 * Gives text like "Unit [<type name> 12]" and appears in every order's exception message.
	 * getType falls back to previous data or UNKNOWN, so units without current data can still be
	 * printed.
	 */
	public String toString() {
		return new StringBuilder().append("Unit [").append(getType().getName()).
								 append(" ").append(id).append("]").toString();        
	}

	/**
	 * Wraps the previous message in a snapshot view so it can be read through the same getters.
	 * Returns null when there is no previous message, which is always the case when this object is
	 * itself a snapshot.
	 */
	@Override
	public ROUnit getPreviousUnitData() {
		if (getPreviousMessage() == null) {
			return null;
		}
		
		return new Unit(id, getPreviousMessage());
	}
	
	/**
	 * Maps each type message to its UnitType by id, keeping the order and any duplicates, as a
	 * training queue needs.
	 */
	private List<UnitType> buildUnitTypeList(List<GameMessages.UnitType> list) {
		List<UnitType> newList = new ArrayList<UnitType>(list.size());
		
		for (GameMessages.UnitType t : list) {
			newList.add(UnitType.getUnitTypeFromId(t.getId()));
	    }
		
		return newList;
	}
	
	/**
	 * Builds live views from id messages. Duplicate ids collapse into one element because equality
	 * uses the id, and unlike the single-unit getters, negative ids are not filtered out.
	 */
	private Set<? extends ROUnit> buildUnitSet(List<GameMessages.UnitId> list) {
		Set<Unit> set = new HashSet<Unit>();
		
		for (GameMessages.UnitId u : list) {
			set.add(new Unit(u.getId()));
	    }
		
		return set;
	}

	public int getID() { 
		return id;
	}	
		
	/**
	 * Pattern shared by every order method: validate, throw with this unit's description on
	 * refusal, then build a Command with self, a CommandType and that type's parameters, and queue
	 * it. Nothing is queued when validation fails.
	 */
	public void attackMove(Position position) { 		
		if (!validator.canAttackMove(this, position)) throw new RuntimeException("Invalid attackMove command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.attackMove);
		b.setPos(position.getMessage());
		game.commandManager.addCommand(b.build()); 
	}
		
	/**
	 * Alias for attackUnit, with the same validation and message.
	 */
	public void attack(ROUnit target) { 		
		attackUnit(target);
	}
	
	/**
	 * The target travels only as its id through toMessage, so any ROUnit with the right id works.
	 */
	public void attackUnit(ROUnit target) {
		if (!validator.canAttackUnit(this, target)) throw new RuntimeException("Invalid attackUnit command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.attackUnit);
		b.setTarget(target.toMessage());
		game.commandManager.addCommand(b.build()); 
	}

	/**
	 * Takes a TilePosition, so the message fills tilePos rather than the pos field used by
	 * position-based orders, and it also carries the type to build.
	 */
	public void build(TilePosition position, UnitType type) { 		
		if (!validator.canBuild(this, position, type)) throw new RuntimeException("Invalid build command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.build);
		b.setTilePos(position.getMessage());
		b.setUnitType(type.getTypeMessage());
		game.commandManager.addCommand(b.build()); 
	}

	/**
	 * Carries only the addon type; no position is sent.
	 */
	public void buildAddon(UnitType type) { 		
		if (!validator.canBuildAddon(this, type)) throw new RuntimeException("Invalid buildAddon command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.buildAddon);
		b.setUnitType(type.getTypeMessage());
		game.commandManager.addCommand(b.build()); 
	}
	
	/**
	 * Argument-free orders like this one send only self and the command type.
	 */
	public void burrow() { 		
		if (!validator.canBurrow(this)) throw new RuntimeException("Invalid burrow command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.burrow);
		game.commandManager.addCommand(b.build()); 
	}
		
	public void cancelAddon() { 		
		if (!validator.canCancelAddon(this)) throw new RuntimeException("Invalid cancelAddon command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.cancelAddon);
		game.commandManager.addCommand(b.build()); 
	}
	
	public void cancelConstruction() { 		
		if (!validator.canCancelConstruction(this)) throw new RuntimeException("Invalid cancelConstruction command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.cancelConstruction);
		game.commandManager.addCommand(b.build()); 
	}
	
	public void cancelMorph() { 		
		if (!validator.canCancelMorph(this)) throw new RuntimeException("Invalid cancelMorph command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.cancelMorph);
		game.commandManager.addCommand(b.build()); 
	}
	
	public void cancelResearch() { 		
		if (!validator.canCancelResearch(this)) throw new RuntimeException("Invalid cancelResearch command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.cancelResearch);
		game.commandManager.addCommand(b.build()); 
	}
	
	public void cancelTrain() { 		
		if (!validator.canCancelTrain(this)) throw new RuntimeException("Invalid cancelTrain command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.cancelTrain);
		game.commandManager.addCommand(b.build()); 
	}

	/**
	 * Uses its own command type, cancelTrainSlot, so the receiver can tell it apart from the
	 * argument-free cancelTrain. The slot is passed through as given once the validator accepts
	 * it.
	 */
	public void cancelTrain(int slot) { 		
		if (!validator.canCancelTrain(this, slot)) throw new RuntimeException("Invalid cancelTrain command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.cancelTrainSlot);
		b.setSlot(slot);
		game.commandManager.addCommand(b.build()); 
	}
	
	public void cancelUpgrade() { 		
		if (!validator.canCancelUpgrade(this)) throw new RuntimeException("Invalid cancelUpgrade command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.cancelUpgrade);
		game.commandManager.addCommand(b.build()); 
	}	

	/**
	 * Paired with decloak; each is checked by its own validator method.
	 */
	public void cloak() { 
		if (!validator.canCloak(this)) throw new RuntimeException("Invalid cloak command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.cloak);
		game.commandManager.addCommand(b.build()); 
	}
	
	public void decloak() { 
		if (!validator.canDecloak(this)) throw new RuntimeException("Invalid decloak command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.decloak);
		game.commandManager.addCommand(b.build()); 
	}	

	/**
	 * Like attackUnit, the target is sent only by id.
	 */
	public void follow(ROUnit target) { 
		if (!validator.canFollow(this, target)) throw new RuntimeException("Invalid follow command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.follow);
		b.setTarget(target.toMessage());
		game.commandManager.addCommand(b.build()); 
	}
	
	public void haltConstruction() { 
		if (!validator.canHaltConstruction(this)) throw new RuntimeException("Invalid haltConstruction command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.haltConstruction);
		game.commandManager.addCommand(b.build()); 
	}	

	public void holdPosition() { 
		if (!validator.canHoldPosition(this)) throw new RuntimeException("Invalid holdPosition command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.holdPosition);
		game.commandManager.addCommand(b.build()); 
	}
	
	/**
	 * Landing uses a tile position, like build.
	 */
	public void land(TilePosition position) { 
		if (!validator.canLand(this, position)) throw new RuntimeException("Invalid land command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.land);
		b.setTilePos(position.getMessage());
		game.commandManager.addCommand(b.build()); 
	}
	
	public void lift() { 
		if (!validator.canLift(this)) throw new RuntimeException("Invalid lift command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.lift);
		game.commandManager.addCommand(b.build()); 
	}
	
	public void load(ROUnit target) { 
		if (!validator.canLoad(this, target)) throw new RuntimeException("Invalid load command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.load);
		b.setTarget(target.toMessage());
		game.commandManager.addCommand(b.build()); 
	}

	public void morph(UnitType type) { 
		if (!validator.canMorph(this, type)) throw new RuntimeException("Invalid morph command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.morph);
		b.setUnitType(type.getTypeMessage());
		game.commandManager.addCommand(b.build()); 
	}
	
	public void patrol(Position position) { 
		if (!validator.canPatrol(this, position)) throw new RuntimeException("Invalid patrol command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.patrol);
		b.setPos(position.getMessage());
		game.commandManager.addCommand(b.build()); 
	}	
	
	public void repair(ROUnit target) { 
		if (!validator.canRepair(this, target)) throw new RuntimeException("Invalid repair command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.repair);
		b.setTarget(target.toMessage());
		game.commandManager.addCommand(b.build()); 
	}
	
	public void research(TechType tech) { 
		if (!validator.canResearch(this, tech)) throw new RuntimeException("Invalid research command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.research);
		b.setTechType(tech.getTypeMessage());
		game.commandManager.addCommand(b.build()); 
	}

	/**
	 * Also reached from move and from rightClick(TilePosition), so those calls are checked with
	 * canRightClick rather than a move-specific test.
	 */
	public void rightClick(Position position) { 
		if (!validator.canRightClick(this, position)) throw new RuntimeException("Invalid rightClick command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.rightClick);
		b.setPos(position.getMessage());
		game.commandManager.addCommand(b.build()); 
	}
	
	/**
	 * Converts with the Position(TilePosition) constructor and reuses the position path.
	 */
	public void rightClick(TilePosition position) { 
		rightClick(new Position(position));
	}
	
	/**
	 * The chain runs move(TilePosition) to move(Position) to rightClick(Position), so movement is
	 * queued as a rightClick command.
	 */
	public void move(TilePosition position) { 
		move(new Position(position));
	}
	
	public void move(Position position) { 
		rightClick(position);
	}

	/**
	 * The unit-targeted form uses rightClickUnit, so it never shares a command type with the
	 * position form.
	 */
	public void rightClick(ROUnit target) { 
		if (!validator.canRightClick(this, target)) throw new RuntimeException("Invalid rightClick command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.rightClickUnit);
		b.setTarget(target.toMessage());
		game.commandManager.addCommand(b.build()); 
	}
	
	/**
	 * Rally to a position and rally to a unit use separate command types and validator methods.
	 */
	public void setRallyPosition(Position target) { 
		if (!validator.canSetRallyPosition(this, target)) throw new RuntimeException("Invalid setRallyPosition command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.setRallyPosition);
		b.setPos(target.getMessage());
		game.commandManager.addCommand(b.build()); 
	}

	public void setRallyUnit(ROUnit target) { 
		if (!validator.canSetRallyUnit(this, target)) throw new RuntimeException("Invalid setRallyUnit command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.setRallyUnit);
		b.setTarget(target.toMessage());
		game.commandManager.addCommand(b.build()); 
	}
	
	public void siege() { 
		if (!validator.canSiege(this)) throw new RuntimeException("Invalid siege command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.siege);
		game.commandManager.addCommand(b.build()); 
	}
	
	public void stop() { 
		if (!validator.canStop(this)) throw new RuntimeException("Invalid stop command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.stop);
		game.commandManager.addCommand(b.build()); 
	}
	
	public void train(UnitType type) { 
		if (!validator.canTrain(this, type)) throw new RuntimeException("Invalid train command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.train);
		b.setUnitType(type.getTypeMessage());
		game.commandManager.addCommand(b.build()); 
	}
	
	public void unburrow() { 
		if (!validator.canUnburrow(this)) throw new RuntimeException("Invalid unburrow command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.unburrow);
		game.commandManager.addCommand(b.build()); 
	}
	
	public void unload(ROUnit target) { 
		if (!validator.canUnload(this, target)) throw new RuntimeException("Invalid unload command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.unload);
		b.setTarget(target.toMessage());
		game.commandManager.addCommand(b.build()); 
	}
	
	public void unloadAll() { 
		if (!validator.canUnloadAll(this)) throw new RuntimeException("Invalid unloadAll command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.unloadAll);
		game.commandManager.addCommand(b.build()); 
	}
	
	/**
	 * The position form uses unloadAllPosition, which keeps it apart from the argument-free
	 * unloadAll.
	 */
	public void unloadAll(Position position) { 
		if (!validator.canUnloadAll(this, position)) throw new RuntimeException("Invalid unloadAll command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.unloadAllPosition);
		b.setPos(position.getMessage());
		game.commandManager.addCommand(b.build()); 
	}
	
	public void unsiege() { 
		if (!validator.canUnsiege(this)) throw new RuntimeException("Invalid unsiege command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.unsiege);
		game.commandManager.addCommand(b.build()); 
	}

	public void upgrade(UpgradeType upgrade) { 
		if (!validator.canUpgrade(this, upgrade)) throw new RuntimeException("Invalid upgrade command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.upgrade);
		b.setUpgradeType(upgrade.getTypeMessage());
		game.commandManager.addCommand(b.build()); 
	}
	
	/**
	 * The three useTech overloads map to useTech, useTechPosition and useTechTarget, each checked
	 * by the matching canUseTech overload.
	 */
	public void useTech(TechType tech) { 
		if (!validator.canUseTech(this, tech)) throw new RuntimeException("Invalid useTech command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.useTech);
		b.setTechType(tech.getTypeMessage());
		game.commandManager.addCommand(b.build()); 	
	}
	
	public void useTech(TechType tech, Position position) { 
		if (!validator.canUseTech(this, tech, position)) throw new RuntimeException("Invalid useTech command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.useTechPosition);		
		b.setTechType(tech.getTypeMessage());
		b.setPos(position.getMessage());
		game.commandManager.addCommand(b.build()); 	
	}

	public void useTech(TechType tech, ROUnit target) { 
		if (!validator.canUseTech(this, tech, target)) throw new RuntimeException("Invalid useTech command on " + this);
		
		GameMessages.Command.Builder b = GameMessages.Command.newBuilder();		
		b.setSelf(this.toMessage());
		b.setType(CommandType.useTechTarget);
		b.setTechType(tech.getTypeMessage());
		b.setTarget(target.toMessage());
		game.commandManager.addCommand(b.build()); 	
	}
			
	/**
	 * False both when there is no current data and when the data says the unit does not exist.
	 */
	public boolean exists() {
		return getMessage() == null ? false : getMessage().getExists();
	}	

	/**
	 * In unit-valued fields a negative id is treated as no unit. That id, or missing current data,
	 * gives null instead of a live view, and the other unit-valued getters below follow the same
	 * rule.
	 */
	public ROUnit getAddon() {
		return getMessage() != null && getMessage().getAddon().getId() >= 0 ? new Unit(getMessage().getAddon().getId()) : null;
	}
		
	public int getAirWeaponCooldown() {
		return getMessage() == null ? 0 : getMessage().getAirWeaponCooldown();
	}
	
	/**
	 * Computed rather than read from the message: the type's base armor plus the owner's level in
	 * the type's armor upgrade. For example, base armor 1 and upgrade level 2 give 3.
	 */
	public int getArmor() {
		return getMessage() == null ? 0 : getType().armor() + getPlayer().getUpgradeLevel(getType().armorUpgrade());
	}	
	
	public double getAngle() {
		return getMessage() == null ? 0 : getMessage().getAngle();
	}
		
	public ROUnit getBuildUnit() {
		return getMessage() != null && getMessage().getBuildUnit().getId() >= 0 ? new Unit(getMessage().getBuildUnit().getId()) : null;
	}

	public ROUnit getCarrier() {		
		return getMessage() != null && getMessage().getCarrier().getId() >= 0 ? new Unit(getMessage().getCarrier().getId()) : null;
	}
	
	public int getDefenseMatrixPoints() {
		return getMessage() == null ? 0 : getMessage().getDefenseMatrixPoints();
	}
	
	public int getDefenseMatrixTimer() {		
		return getMessage() == null ? 0 : getMessage().getDefenseMatrixTimer();
	}
	
	/**
	 * With no position known at all this returns 0, the same value as standing on the target.
	 */
	public double getDistance(Position target) {
		if (getLastKnownPosition().equals(Position.INVALID)) return 0; 
		return getLastKnownPosition().getDistance(target);
	}
	
	/**
	 * Center to center, unlike getDistance(ROUnit), which measures between the edges of the two
	 * boxes.
	 */
	public double getCenterDistance(ROUnit target) {
		if (getLastKnownPosition().equals(Position.INVALID)) return 0; 
		return getLastKnownPosition().getDistance(target.getLastKnownPosition());
	}

	/**
	 * Edge-to-edge gap between two boxes, each being the last known position extended by the
	 * type's dimensionLeft, Right, Up and Down. The identity test uses ==, so an equal but
	 * distinct object falls through to the box math, which gives 0 for identical boxes.
	 */
	public int getDistance(ROUnit target) {		
		//Zero if it's the same unit
		if (target == this) return 0; //terminates as soon as possible for this case
		
		//Get unit positions
		Position thisPos = getLastKnownPosition();
		Position targetPos = target.getLastKnownPosition();
		
		//units that overlap on one axis are apart by the gap between their facing edges
		if (thisPos.y() - getType().dimensionUp() <= targetPos.y() + target.getType().dimensionDown() && 
				thisPos.y() + getType().dimensionDown() >= targetPos.y() - target.getType().dimensionUp()) //Y-overlap
		{
			// When the vertical spans overlap, the gap is purely horizontal. For example, this
			// unit at x=100 with dimensionLeft 8 and the target at x=60 with dimensionRight 10
			// give 100-8-60-10 = 22. Overlapping boxes give a negative value, which is clamped to
			// 0.
			if (thisPos.x() > targetPos.x()) //target on left
			{
				return Math.max(thisPos.x() - getType().dimensionLeft() - targetPos.x() - target.getType().dimensionRight(), 0);
			}
			else
			{
				return Math.max(targetPos.x() - target.getType().dimensionLeft() - thisPos.x() - getType().dimensionRight(), 0);
			}
		}
		// Reached only without vertical overlap; the matching horizontal test decides whether the
		// gap is purely vertical. The branch labels treat a larger y as lower down.
		if (thisPos.x() - getType().dimensionLeft() <= targetPos.x() + target.getType().dimensionRight() && 
				 thisPos.x() + getType().dimensionRight() >= targetPos.x() - target.getType().dimensionLeft()) //X-overlap
		{
			if (thisPos.y() > targetPos.y()) //target above
			{
				// For example, this unit at y=200 with dimensionUp 10 and the target at y=150 with
				// dimensionDown 12 give 200-10-150-12 = 28.
				return Math.max(thisPos.y() - getType().dimensionUp() - targetPos.y() - target.getType().dimensionDown(), 0);
			}
			else
			{
				return Math.max(targetPos.y() - target.getType().dimensionUp() - thisPos.y() - getType().dimensionDown(), 0);
			}
		}
		
		//Shortest distance between the two facing corners
		double result;
		//first we find which corners are facing each other
		if (thisPos.x() > targetPos.x()) //this is east of target
		{
			// With no overlap on either axis, the nearest points are the corner of this box facing
			// the target and the opposite corner of the target's box, measured with
			// Position.getDistance. Equal x or y values take the west or north branch.
			if (thisPos.y() > targetPos.y()) //this is south       of target
			{
				result = new Position(thisPos.x() -  getType().dimensionLeft(),     thisPos.y() -  getType().dimensionUp())
						.getDistance(new Position (targetPos.x() + target.getType().dimensionRight(), targetPos.y() + target.getType().dimensionDown()));
				
			}
			else //this is north of target
			{
				result = new Position(thisPos.x() -  getType().dimensionLeft(),     thisPos.y() +  getType().dimensionDown())
						.getDistance(new Position (targetPos.x() + target.getType().dimensionRight(), targetPos.y() - target.getType().dimensionUp()));
				
			}
		}
		else  //this is west of target
		{
			if (thisPos.y() > targetPos.y()) //this is south       of target
			{
				result = new Position(thisPos.x() +  getType().dimensionRight(),     thisPos.y() -  getType().dimensionUp())
						.getDistance(new Position (targetPos.x() - target.getType().dimensionLeft(), targetPos.y() + target.getType().dimensionDown()));
				
			}
			else //this is north of target
			{
				result = new Position(thisPos.x() +  getType().dimensionRight(),     thisPos.y() +  getType().dimensionDown())
						.getDistance(new Position (targetPos.x() - target.getType().dimensionLeft(), targetPos.y() - target.getType().dimensionUp()));
			}
		}
		
		// The cast truncates toward zero, so 5.9 becomes 5; any result that isn't positive returns
		// 0.
		if (result > 0) {
			return (int) result;
		}
		return 0;
	}

	public int getEnergy() { 
		return getMessage() == null ? 0 : getMessage().getEnergy();
	}
	public int getEnsnareTimer() {
		return getMessage() == null ? 0 : getMessage().getEnsnareTimer();
	}
	public int getGroundWeaponCooldown() {	
		return getMessage() == null ? 0 : getMessage().getGroundWeaponCooldown();
	}
	public int getHitPoints() {
		return getMessage() == null ? 0 : getMessage().getHitPoints();
	}
	
	/**
	 * The initial getters read the initial message, and without it they default to 0, INVALID or
	 * UNKNOWN.
	 */
	public int getInitialHitPoints() {
		return getInitialMessage() == null ? 0 : getInitialMessage().getInitialHitPoints();
	}
	
	public Position getInitialPosition() {
		if (getInitialMessage() == null ) return Position.INVALID;
		return new Position(getInitialMessage().getInitialPosition());
	}
	
	public int getInitialResources() {
		return getInitialMessage() == null ? 0 : getInitialMessage().getInitialResources();
	}
		
	public TilePosition getInitialTilePosition() {
		if (getInitialMessage() == null ) return TilePosition.INVALID;
		return new TilePosition(getInitialMessage().getInitialTilePosition());
	}
		
	public UnitType getInitialType() {
		if (getInitialMessage() == null ) return UnitType.UNKNOWN;
		return UnitType.getUnitTypeFromId(getInitialMessage().getInitialType().getId());
	}
	
	public int getInterceptorCount() {		
		return getMessage() == null ? 0 : getMessage().getInterceptorCount();
	}
	/**
	 * Returns a new empty set without current data, so callers can iterate without a null check.
	 * Each element is a live view of its id.
	 */
	public Set<? extends ROUnit> getInterceptors() {
		if (getMessage() == null) return new HashSet<ROUnit>(); 
		return buildUnitSet(getMessage().getInterceptorsList());
	}
		
	public int getIrradiateTimer() {
		return getMessage() == null ? 0 : getMessage().getIrradiateTimer();
	}
		
	public int getKillCount() {
		return getMessage() == null ? 0 : getMessage().getKillCount();
	}	
	/**
	 * Same contract as getInterceptors, built from the loaded-units list; bunker range and DPS
	 * iterate over this set.
	 */
	public Set<? extends ROUnit> getLoadedUnits() {
		if (getMessage() == null) return new HashSet<ROUnit>(); 
		return buildUnitSet(getMessage().getLoadedUnitsList());
	}
	
	public int getLockdownTimer() {
		return getMessage() == null ? 0 : getMessage().getLockdownTimer();
	}	
	public int getMaelstromTimer() {		 
		return getMessage() == null ? 0 : getMessage().getMaelstromTimer();
	}
	
	public ROUnit getNydusExit() {
		return getMessage() != null && getMessage().getNydusExit().getId() >= 0 ? 
				new Unit(getMessage().getNydusExit().getId()) : null; 
	}
	
	/**
	 * The message holds a raw order id, mapped by Order.getOrderFromId. UNKNOWN stands for missing
	 * current data.
	 */
	public Order getOrder() {
		return getMessage() == null ? Order.UNKNOWN :
			Order.getOrderFromId(getMessage().getOrder());

	}
	public ROUnit getOrderTarget() {
		return getMessage() != null && getMessage().getOrderTarget().getId() >= 0 ? 
				new Unit(getMessage().getOrderTarget().getId()) : null; 
	}	
	public int getOrderTimer() {
		return getMessage() == null ? 0 : getMessage().getOrderTimer();
	}
	public int getPlagueTimer() {		
		return getMessage() == null ? 0 : getMessage().getPlagueTimer();
	}
	/**
	 * Falls back to the previous message's player when current data is missing; the result is null
	 * only when neither message exists. Methods below that call getPlayer() and use its result
	 * require one of the two messages.
	 */
	public Player getPlayer() {
		return getMessage() != null ? game.playerManager.getPlayer(getMessage().getPlayer()) : 
			getPreviousMessage() == null ? null : game.playerManager.getPlayer(getPreviousMessage().getPlayer());  
	}
	
	/**
	 * Current position only; getLastKnownPosition adds the fallback to previous data.
	 */
	public Position getPosition() {
		if (getMessage() == null) return Position.INVALID;
		return new Position(getMessage().getPosition());
	}	

	public Position getRallyPosition() {	
		if (getMessage() == null) return Position.INVALID;
		return new Position(getMessage().getRallyPosition());
	}
	
	public Unit getRallyUnit() {	
		return getMessage() != null && getMessage().getRallyUnit().getId() >= 0 ? 
				new Unit(getMessage().getRallyUnit().getId()) : null;
	}
	
	public int getRemainingBuildTime() {
		return getMessage() == null ? 0 : getMessage().getRemainingBuildTime();
	}
	
	public int getRemainingResearchTime() {
		return getMessage() == null ? 0 : getMessage().getRemainingResearchTime();
	}
	
	public int getRemainingTrainTime() {
		return getMessage() == null ? 0 : getMessage().getRemainingTrainTime();
	}
	
	public int getRemainingUpgradeTime() {
		return getMessage() == null ? 0 : getMessage().getRemainingUpgradeTime();
	}
	
	public int getRemoveTimer() {
		return getMessage() == null ? 0 : getMessage().getRemoveTimer();
	}
	
	public int getResources() {
		return getMessage() == null ? 0 : getMessage().getResources();
	}
	
	public int getScarabCount() {
		return getMessage() == null ? 0 : getMessage().getScarabCount();
	}
	
	public Order getSecondaryOrder() {
		return getMessage() == null ? Order.UNKNOWN :
			Order.getOrderFromId(getMessage().getSecondaryOrder());
	}
	
	public int getShields() {
		return getMessage() == null ? 0 : getMessage().getShields();
	}
	
	public int getSpellCooldown() {
		return getMessage() == null ? 0 : getMessage().getSpellCooldown();
	}
	
	public int getSpiderMineCount() {
		return getMessage() == null ? 0 : getMessage().getSpiderMineCount();
	}
	
	public int getStasisTimer() {
		return getMessage() == null ? 0 : getMessage().getStasisTimer();
	}
	
	public int getStimTimer() {
		return getMessage() == null ? 0 : getMessage().getStimTimer();
	}
	
	public Unit getTarget() {
		return getMessage() != null && getMessage().getTarget().getId() >= 0 ? 
				new Unit(getMessage().getTarget().getId()) : null;
	}
	
	public Position getTargetPosition() {
		if (getMessage() == null) return Position.INVALID;
		return new Position(getMessage().getTargetPosition());
	}
	
	public TechType getTech() {
		return getMessage() == null ? TechType.UNKNOWN : 
			TechType.getTechTypeFromId(getMessage().getTech()); 
	}
	
	public TilePosition getTilePosition() {
		if (getMessage() == null) return TilePosition.INVALID;
		return new TilePosition(getMessage().getTilePosition());
	}
	
	/**
	 * Keeps the queue order the message gives; without current data it returns an empty list.
	 */
	public List<UnitType> getTrainingQueue() {
		if (getMessage() == null) return new ArrayList<UnitType>(); 	
		return buildUnitTypeList(getMessage().getTrainingQueueList());
	}
	
	public Unit getTransport() {
		return getMessage() != null && getMessage().getTransport().getId() >= 0 ? 
				new Unit(getMessage().getTransport().getId()) : null;
	}

	/**
	 * Current type, else the previous message's type, else UNKNOWN. The fallback lets distance,
	 * range and damage code use the type of a unit that has no current data.
	 */
	public UnitType getType() {
		return getMessage() == null ? 
				getPreviousMessage() == null ? UnitType.UNKNOWN : 
					UnitType.getUnitTypeFromId(getPreviousMessage().getType().getId())
				:  UnitType.getUnitTypeFromId(getMessage().getType().getId());
	}
	
	/**
	 * Same fallback order as getType. A message that lacks the optional build type field, as told
	 * by hasBuildType, gives UNKNOWN rather than the field's default.
	 */
	public UnitType getBuildType() {
		return getMessage() == null ? 
				getPreviousMessage() == null || !getPreviousMessage().hasBuildType() ? UnitType.UNKNOWN : 
					UnitType.getUnitTypeFromId(getPreviousMessage().getBuildType().getId())
				:  getMessage().hasBuildType() ? UnitType.getUnitTypeFromId(getMessage().getBuildType().getId()) :
					UnitType.UNKNOWN;
	}
		
	public UpgradeType getUpgrade() {
		return getMessage() == null ? UpgradeType.UNKNOWN : 
			UpgradeType.getUpgradeTypeFromId(getMessage().getUpgrade());		
	}	
	/**
	 * Upgrade levels belong to the owner, not the unit. The message check only picks between 0 and
	 * the owner's level.
	 */
	public int getUpgradeLevel(UpgradeType upgrade) {
		return getMessage() == null ? 0 : getPlayer().getUpgradeLevel(upgrade);   
	}	
	

	public double getVelocityX() {
		return getMessage() == null ? 0 : getMessage().getVelocityX();
	}
	
	public double getVelocityY() {
		return getMessage() == null ? 0 : getMessage().getVelocityY();
	}
	
	/**
	 * The boolean state getters from here on answer false without current data, so false can mean
	 * either not in that state or no data.
	 */
	public boolean isAccelerating() {
		return getMessage() == null ? false : getMessage().getAccelerating();
	}

	public boolean isAttacking() {
		return getMessage() == null ? false : getMessage().getAttacking();
	}	
	
	public boolean isAttackFrame() {
		return getMessage() == null ? false : getMessage().getAttacking();
	}
	
	public boolean isBeingConstructed() {
		return getMessage() == null ? false : getMessage().getBeingConstructed();
	}	

	public boolean isBeingGathered() {
		return getMessage() == null ? false : getMessage().getBeingGathered();
	}
	
	public boolean isBeingHealed() {
		return getMessage() == null ? false : getMessage().getBeingHealed();
	}
	
	public boolean isBlind() {
		return getMessage() == null ? false : getMessage().getBlind();
	}
	
	public boolean isBraking() {
		return getMessage() == null ? false : getMessage().getBraking();
	}
		
	public boolean isBurrowed() {
		return getMessage() == null ? false : getMessage().getBurrowed();
	}
		
	public boolean isCarryingGas() {
		return getMessage() == null ? false : getMessage().getCarryingGas();
	}
	public boolean isCarryingMinerals() {
		return getMessage() == null ? false : getMessage().getCarryingMinerals();
	}
	
	public boolean isCloaked() {
		return getMessage() == null ? false : getMessage().getCloaked();
	}
	
	public boolean isCompleted() {
		return getMessage() == null ? false : getMessage().getCompleted();
	}	
	
	public boolean isConstructing() {
		return getMessage() == null ? false : getMessage().getConstructing();
	}
	
	public boolean isDetected() {
		return getMessage() == null ? false : getMessage().getDetected();
	}
	
	public boolean isDefenseMatrixed() {
		return getMessage() == null ? false : getMessage().getDefenseMatrixed();
	}	

	public boolean isEnsnared() {
		return getMessage() == null ? false : getMessage().getEnsnared();
	}
	
	public boolean isFollowing() {
		return getMessage() == null ? false : getMessage().getFollowing();
	}	
	
	public boolean isGatheringGas() {
		return getMessage() == null ? false : getMessage().getGatheringGas();
	}
	
	public boolean isGatheringMinerals() {
		return getMessage() == null ? false : getMessage().getGatheringMinerals();
	}
	
	public boolean isHallucination() {
		return getMessage() == null ? false : getMessage().getHallucination();
	}

	public boolean isIdle() {
		return getMessage() == null ? false : getMessage().getIdle();
	}	

	public boolean isIrradiated() {
		return getMessage() == null ? false : getMessage().getIrradiated();
	}	
	
	public boolean isLifted() {
		return getMessage() == null ? false : getMessage().getLifted();
	}
	
	public boolean isLoaded() {
		return getMessage() == null ? false : getMessage().getLoaded();
	}	

	public boolean isLockedDown() {
		return getMessage() == null ? false : getMessage().getLockedDown();
	}

	public boolean isMaelstrommed() {
		return getMessage() == null ? false : getMessage().getMaelstrommed();
	}
	
	public boolean isMorphing() {
		return getMessage() == null ? false : getMessage().getMorphing();
	}
	
	public boolean isMoving() {
		return getMessage() == null ? false : getMessage().getMoving();
	}
	
	public boolean isParasited() {
		return getMessage() == null ? false : getMessage().getParasited();
	}	
	
	public boolean isPatrolling() {
		return getMessage() == null ? false : getMessage().getPatrolling();
	}	
	
	public boolean isPlagued() {
		return getMessage() == null ? false : getMessage().getPlagued();
	}
	
	public boolean isRepairing() {
		return getMessage() == null ? false : getMessage().getRepairing();
	}
	
	public boolean isResearching() {
		return getMessage() == null ? false : getMessage().getResearching();
	}
	
	public boolean isSelected() {
		return getMessage() == null ? false : getMessage().getSelected();
	}
	
	public boolean isSieged() {
		return getMessage() == null ? false : getMessage().getSieged();
	}
	
	public boolean isStartingAttack() {
		return getMessage() == null ? false : getMessage().getStartingAttack();
	}
	
	public boolean isStasised() {
		return getMessage() == null ? false : getMessage().getStasised();
	}
	
	public boolean isStimmed() {
		return getMessage() == null ? false : getMessage().getStimmed();
	}
	
	public boolean isStuck() {
		return getMessage() == null ? false : getMessage().getStuck();
	}
	public boolean isTraining() {
		return getMessage() == null ? false : getMessage().getTraining();
	}
		
	public boolean isUnderStorm() {
		return getMessage() == null ? false : getMessage().getUnderStorm();
	}
	
	public boolean isUnderAttack() {
		return getMessage() == null ? false : getMessage().getUnderAttack();
	}
	public boolean isUnderDarkSwarm() {
		return getMessage() == null ? false : getMessage().getUnderDarkSwarm();
	}
		
	public boolean isUnpowered() {
		return getMessage() == null ? false : getMessage().getUnpowered();
	}
		
	public boolean isUpgrading() {
		return getMessage() == null ? false : getMessage().getUpgrading();
	}
	
	public boolean isVisible() {
		return getMessage() == null ? false : getMessage().getVisible();
	}		

	/**
	 * True if the range against the target's layer is positive. Otherwise it is true only when the
	 * type's weapon for that layer isn't NONE, so a unit with a weapon but a range of 0 still
	 * counts as able to attack.
	 */
	public boolean canAttack(ROUnit target) {
	
		//verify that range is greater than 0
		if (getAttackRange(target) > 0) return true;
		
		// Check whether unit has an available weapon, chosen by the target's type.
		WeaponType w = target.isFlying() ? getType().airWeapon() : getType().groundWeapon();
		return !w.equals(WeaponType.NONE);
	}
	
	/**
	 * Asks the owner whether this type can cloak; the unit's own state plays no part.
	 */
	public boolean canCloak() {		
		return getPlayer().canCloak(getType());
	}

	public int getAirRange() {
		return getRange(true);
	}

	/**
	 * The owner's damage for the type's air weapon, or 0 when the player or type is null.
	 */
	public int getAirWeaponDamage() {		
		return getPlayer() == null || getType() == null ? 0 : getPlayer().getWeaponDamage(getType().airWeapon());
	}

	/**
	 * The layer is picked by target.isFlying, which for flying-capable buildings depends on
	 * whether they are lifted.
	 */
	public int getAttackRange(ROUnit target) {
		return (target.isFlying()) ? getAirRange() : getGroundRange();
	}

	/**
	 * Takes the target's type and owner into account, unlike the boolean overload, which only
	 * picks the weapon by layer.
	 */
	public double getDamagePerShot(ROUnit target) {
		return getPlayer().getDamagePerShot(getType().pickWeapon(target.isFlying()), target.getType(), target.getPlayer());
	}
	
	public double getDamagePerShot(boolean vsAir) {
		return getPlayer().getDamagePerShot(getType().pickWeapon(vsAir));
	}

	/**
	 * Buildings give 0 while unpowered or if not completed, and wasCompleted falls back to
	 * previous data. Your own bunker sums the DPS of its loaded units, while another player's
	 * bunker takes the last branch, using the owner's DPS for the bunker type. A carrier
	 * multiplies interceptor count by the owner's interceptor DPS, e.g. 8 × 2.5 = 20, and other
	 * units use the owner's DPS for the type, doubled while stimmed.
	 */
	public double getDps(boolean vsAir) {
		
		if (getType().isBuilding() && (isUnpowered() || !wasCompleted())) { return 0; }

		if (getType().equals(UnitType.TERRAN_BUNKER) && (getPlayer().equals(Game.getInstance().self()))) 
		{
			double total = 0.0;
			for (ROUnit u : getLoadedUnits())
			{
				total += u.getDps(vsAir);
			}
			return total;
		}
		else if (getType().equals(UnitType.PROTOSS_CARRIER))
		{
			return getInterceptorCount() * getPlayer().getDps(UnitType.PROTOSS_INTERCEPTOR, vsAir);
		}
		else
		{
			double dps = getPlayer().getDps(getType(), vsAir);
			if (isStimmed()) dps *= 2;
			
			return dps;
		}
	}

	/**
	 * Same branches as getDps(boolean), but each step asks for DPS against the given target
	 * instead of a layer.
	 */
	public double getDps(ROUnit target) {
		if (getType().isBuilding() && (isUnpowered() || !wasCompleted())) { return 0; }
		
		if (getType().equals(UnitType.TERRAN_BUNKER) && (getPlayer().equals(Game.getInstance().self())))
		{
			double total = 0;
			for (ROUnit u : getLoadedUnits())
			{
				total += u.getDps(target);
			}
			return total;
		}
		else if (getType().equals(UnitType.PROTOSS_CARRIER))
		{
			return getInterceptorCount() * getPlayer().getDps(UnitType.PROTOSS_INTERCEPTOR, target);
		}
		else
		{
			double dps = getPlayer().getDps(getType(), target);
			if (isStimmed()) dps *= 2;
			return dps;
		}
	}

	public int getGroundRange() {
		return getRange(false);
	}
	
	/**
	 * Same as getAirWeaponDamage but for the ground weapon.
	 */
	public int getGroundWeaponDamage() {
		return getPlayer() == null || getType() == null ? 0 : getPlayer().getWeaponDamage(getType().groundWeapon());
	}

	/**
	 * Only a positive current value is used. A 0, including the 0 returned without current data,
	 * falls back to the previous message, so current 0 with previous 45 gives 45. On a snapshot
	 * view there is no previous message, so the result is 0.
	 */
	public int getLastKnownHitPoints() {
		int hp = getHitPoints();
		if (hp > 0) return hp;
		
		if (getPreviousMessage() == null)  return 0;
		
		return getPreviousUnitData().getHitPoints();
	}

	/**
	 * INVALID from getPosition, meaning no current data, starts the fallback. getDistance,
	 * getCenterDistance and getBuildTilePositions all build on this.
	 */
	public Position getLastKnownPosition() {
		Position current = getPosition();
		if (!current.equals(Position.INVALID) ) return current;
		
		if (getPreviousMessage() == null) return Position.INVALID;
			
		return getPreviousUnitData().getPosition();
	}

	/**
	 * Like getLastKnownHitPoints: a current count of 0 falls back to the previous count.
	 */
	public int getLastKnownResources() {
		int r = getResources();
		if (r > 0) return r;
		if (getPreviousMessage() == null) return 0;
		
		return getPreviousUnitData().getResources();
	}

	/**
	 * Same fallback rule for shields.
	 */
	public int getLastKnownShields() {
		int shields = getShields();
		if (shields > 0) return shields;
		
		if (getPreviousMessage() == null)  return 0;
		
		return getPreviousUnitData().getShields();
	}

	/**
	 * Tile form of getLastKnownPosition, with the same fallback; build footprints and addon
	 * placement start from it.
	 */
	public TilePosition getLastKnownTilePosition() {
		TilePosition current = getTilePosition();
		if (!current.equals(TilePosition.INVALID) ) return current;
		
		if (getPreviousMessage() == null) return TilePosition.INVALID;
		
		return getPreviousUnitData().getTilePosition();
	}	
	
	/**
	 * Always reads the owner's level in PROTOSS_PLASMA_SHIELDS, whatever the unit's type.
	 */
	public int getShieldUpgradeLevel() {		
		return getMessage() == null ? 0 : getPlayer().getUpgradeLevel(UpgradeType.PROTOSS_PLASMA_SHIELDS);
		
	}

	/**
	 * Flyer types always count as flying. Flying-capable buildings count only while lifted, read
	 * from current data when visible and from previous data when not; without either, not lifted.
	 */
	public boolean isFlying() {
		// && binds tighter than ||, so the building clause reads (visible and lifted) or (not
		// visible, previous data present, and the previous snapshot lifted).
		return getType().isFlyer() || (getType().isFlyingBuilding() && (isVisible() && isLifted() || !isVisible() && getPreviousMessage() != null && getPreviousUnitData().isLifted())); 
	}	
	
	/**
	 * Both checks use the layer picked by target.isFlying. The distance is edge to edge from
	 * getDistance(ROUnit) and the comparison is inclusive, so a gap of 160 against a range of 160
	 * counts as in range.
	 */
	public boolean isInRange(ROUnit target) {

		// Check if this can attack at all.
		if (!canAttack(target)) return false;
		// Return whether the target is close enough.
		if (getDistance(target) <= getAttackRange(target)) return true; 
		return false;
	}	

	/**
	 * Compares order ids against a fixed list of guard, hold, idle and stop orders; every other id
	 * is not stopped.
	 */
	public boolean isStopped() {		
		int o = getOrder().getID();
		return o == Order.PLAYER_GUARD.getID() ||
			   o == Order.CARRIER_HOLD_POSITION.getID() ||
			   o == Order.REAVER_HOLD_POSITION.getID() ||
			   o == Order.HOLD_POSITION.getID() ||
			   o == Order.GUARD.getID() ||
			   o == Order.GUARD_POST.getID() ||
			   o == Order.NONE.getID() ||
			   o == Order.NOTHING.getID() ||
			   o == Order.NOTHING_3.getID() ||
			   o == Order.STOP.getID();		   
	}

	/**
	 * A unit that isn't visible is never targetable; a visible cloaked or burrowed unit needs
	 * detection.
	 */
	public boolean isTargetable() {
		// Is target attackable at all?
		if (isVisible()) {
			// If unit is cloaked or burrowed (and not detected) then it's not targetable.
			if (!isDetected() && (isCloaked() || isBurrowed()))  return false;
			
			return true;
		}
	  
		return false;
	}

	/**
	 * Current completion flag, else the previous one, else false. getDps uses this, so a building
	 * seen completed earlier still counts after it leaves current data.
	 */
	public boolean wasCompleted() {
		return getMessage() == null ? (getPreviousMessage() == null ? false : getPreviousMessage().getCompleted()) :
			getMessage().getCompleted();
	}
	
	/**
	 * For another player's bunker the contents are not used: the owner's GAUSS_RIFLE range plus 32
	 * is returned. For your own bunker, the best range among the loaded units applies.
	 */
	private int getBunkerRange(boolean vsAir) {
		Player p = getPlayer();
		if (!p.equals(Game.getInstance().self())) { return p.getWeaponRange(WeaponType.GAUSS_RIFLE) + 32; }
		
		return getMaxBunkerRange(getLoadedUnits(), vsAir);
	}

	/**
	 * Skips SCVs and adds 32 to each other unit's range, keeping the largest; an empty or SCV-only
	 * bunker gives 0. For example, loaded ranges 160 and 192 give 224.
	 */
	private int getMaxBunkerRange(Set<? extends ROUnit> loadedUnits, boolean vsAir) {
		int max = 0;
		
		for (ROUnit u : loadedUnits)
		{
			if (u.getType().equals(UnitType.TERRAN_SCV)) continue;
			
			max = Math.max(max, (vsAir ? u.getAirRange() : u.getGroundRange()) + 32);
		}
		return max;
	}

	/**
	 * Bunkers and carriers are handled before the general weapon lookup. A carrier always reports
	 * 12 * 32 = 384 for both layers, with no upgrades applied.
	 */
	private int getRange(boolean vsAir) {
		if (getType().equals(UnitType.TERRAN_BUNKER)) return getBunkerRange(vsAir);
		if (getType().equals(UnitType.PROTOSS_CARRIER)) return 12 * 32; 
		
		return getPlayer().getWeaponRange(getType().pickWeapon(vsAir));
	}

	/**
	 * This check and the three after it are passed to the game with this unit as the acting unit.
	 */
	public boolean canMake(UnitType type) {
		return Game.getInstance().canMake(this, type);
	}
	
	public boolean canBuildHere(TilePosition tilePosition, UnitType type) {
		return Game.getInstance().canBuildHere(this, tilePosition, type);
	}
	
	public boolean canBuildHere(TilePosition tilePosition, UnitType type, boolean includeVision) {
		return Game.getInstance().canBuildHere(this, tilePosition, type, includeVision);
	}
		
	public boolean canUpgrade(UpgradeType type) {
		return Game.getInstance().canUpgrade(this, type);
	}
	
	/**
	 * A landed building covers the tile footprint from its last known tile position and the type's
	 * tile width and height. Any other unit, including a lifted building, uses the box around its
	 * last known position given by the four dimensions.
	 */
	public Set<TilePosition> getBuildTilePositions()
	{
	// returns a list of all the tiles this unit occupies or would occupy    
		if (getType().isBuilding() && !isLifted()) 
		{
			return TilePosition.getTilePositions(getLastKnownTilePosition(), getType().tileWidth(), getType().tileHeight());
		}
			
		return TilePosition.getTilePositions(getLastKnownPosition(),         getType().dimensionLeft(), getType().dimensionRight(), getType().dimensionUp(), getType().dimensionDown());	  
	}

	/**
	 * Adds (4, 1) through TilePosition.add to whatever getLastKnownTilePosition returns, INVALID
	 * included.
	 */
	public TilePosition getAddonTilePosition()
	{
		return getLastKnownTilePosition().add(4, 1);
	}	
	
}
