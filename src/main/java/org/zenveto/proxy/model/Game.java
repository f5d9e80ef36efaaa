package org.zenveto.proxy.model;

import java.util.Set;

import org.zenveto.proxy.messages.GameMessages;
import org.zenveto.proxy.messages.Messages;

/**
 * The game a bot plays: the static data read once at the start and the managers that each frame
 * updates. Units reach it through getInstance, which gives the game newGame made last.
 */
public class Game {

	private static Game instance;

	public UnitManager unitManager;
	public CommandManager commandManager;
	public PlayerManager playerManager;

	private final CommandValidator validator = new CommandValidator();
	private GameMessages.StaticGameData staticData = GameMessages.StaticGameData.getDefaultInstance();

	public static Game getInstance() {
		return instance;
	}

	public static Game newGame() {
		instance = new Game();
		return instance;
	}

	/**
	 * Starts the managers empty.
	 */
	public void init() {
		unitManager = new UnitManager();
		commandManager = new CommandManager();
		playerManager = new PlayerManager(this);
	}

	/**
	 * Reads the type tables, the map, the units present at game start and which player is this
	 * bot's.
	 */
	public void readStaticGameData(GameMessages.StaticGameData data) {
		staticData = data;
		UnitType.readTable(data.getUnitTypesList());
		WeaponType.readTable(data.getWeaponTypesList());
		UpgradeType.readTable(data.getUpgradeTypesList());
		unitManager.readInitialUnits(data.getUnitsList());
	}

	public void readFrameMessage(Messages.FrameMessage frame) {
		unitManager.readUnits(frame.getUnitsList());
		playerManager.readPlayers(frame.getPlayersList());
	}

	public Player self() {
		return playerManager.getPlayer(staticData.getSelfId());
	}

	public Player getPlayer(int id) {
		return playerManager.getPlayer(id);
	}

	/**
	 * Hands over the commands queued since the last call and empties the queue.
	 */
	public Messages.FrameCommands.Builder flushCommands() {
		Messages.FrameCommands.Builder b = Messages.FrameCommands.newBuilder().addAllCommands(commandManager.commands);
		commandManager.commands.clear();
		return b;
	}

	public CommandValidator getValidator() {
		return validator;
	}

	/**
	 * The builder is this bot's and of the type that builds it, the price and supply are covered
	 * and each required unit type is owned and completed.
	 */
	public boolean canMake(Unit builder, UnitType type) {
		GameMessages.UnitTypeData t = type.data();
		Player p = self();
		if (builder.getPlayer() != p || builder.getType() != UnitType.getUnitTypeFromId(t.getWhatBuilds())) return false;
		if (p.state.getMinerals() < t.getMineralPrice() || p.state.getGas() < t.getGasPrice()) return false;
		if (p.supplyTotal() - p.supplyUsed() < t.getSupplyRequired()) return false;
		for (int required : t.getRequiredUnitsList()) {
			if (p.getUnits().stream().noneMatch(u -> u.getType() == UnitType.getUnitTypeFromId(required) && u.isCompleted())) return false;
		}
		return true;
	}

	public boolean canBuildHere(Unit builder, TilePosition position, UnitType type) {
		return canBuildHere(builder, position, type, false);
	}

	/**
	 * Each tile of the footprint is on the map, buildable and free of ground units other than the
	 * builder; with includeVision each is also in sight of one of this bot's units.
	 */
	public boolean canBuildHere(Unit builder, TilePosition position, UnitType type, boolean includeVision) {
		Set<TilePosition> footprint = TilePosition.getTilePositions(position, type.tileWidth(), type.tileHeight());
		for (TilePosition t : footprint) {
			if (t.x() < 0 || t.y() < 0 || t.x() >= staticData.getMapWidth() || t.y() >= staticData.getMapHeight()) return false;
			if (!staticData.getBuildable(t.y() * staticData.getMapWidth() + t.x())) return false;
			if (includeVision && self().getUnits().stream().noneMatch(u ->
					u.getDistance(new Position(t.x() * 32 + 16, t.y() * 32 + 16)) <= u.getType().data().getSightRange())) return false;
		}
		for (int id : unitManager.current.keySet()) {
			Unit u = new Unit(id);
			if (!u.equals(builder) && !u.isFlying() && u.getBuildTilePositions().stream().anyMatch(footprint::contains)) return false;
		}
		return true;
	}

	/**
	 * The unit is this bot's, of the type that researches the upgrade and not upgrading, the
	 * upgrade is below its last level and the price of the next level is covered.
	 */
	public boolean canUpgrade(Unit unit, UpgradeType upgrade) {
		GameMessages.UpgradeTypeData u = upgrade.data();
		Player p = self();
		int level = p.getUpgradeLevel(upgrade);
		return unit.getPlayer() == p && unit.getType() == UnitType.getUnitTypeFromId(u.getWhatUpgrades()) && !unit.isUpgrading()
				&& level < u.getMaxRepeats()
				&& p.state.getMinerals() >= u.getMineralPriceBase() + u.getMineralPriceFactor() * level
				&& p.state.getGas() >= u.getGasPriceBase() + u.getGasPriceFactor() * level;
	}
}
