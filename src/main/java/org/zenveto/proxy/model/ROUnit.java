package org.zenveto.proxy.model;

import org.zenveto.proxy.messages.GameMessages;

/**
 * The read-only view of a unit.
 */
public interface ROUnit {
	int getID();

	GameMessages.UnitId toMessage();

	UnitType getType();

	Player getPlayer();

	boolean isFlying();

	boolean isLifted();

	double getDps(boolean vsAir);

	double getDps(ROUnit target);

	int getAirRange();

	int getGroundRange();

	int getHitPoints();

	int getShields();

	int getResources();

	Position getPosition();

	TilePosition getTilePosition();

	Position getLastKnownPosition();

	/**
	 * The unit as it was before its current data, or null when there is none.
	 */
	ROUnit getPreviousUnitData();
}
