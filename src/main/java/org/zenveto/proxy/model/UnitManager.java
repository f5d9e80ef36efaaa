package org.zenveto.proxy.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenveto.proxy.messages.GameMessages;

/**
 * Keeps each unit's data by id: as in the current frame, as before that, and at game start.
 */
public class UnitManager {

	/**
	 * The units in the current frame.
	 */
	final Map<Integer, GameMessages.Unit> current = new HashMap<Integer, GameMessages.Unit>();
	private final Map<Integer, GameMessages.Unit> previous = new HashMap<Integer, GameMessages.Unit>();
	private final Map<Integer, GameMessages.Unit> initial = new HashMap<Integer, GameMessages.Unit>();

	void readInitialUnits(List<GameMessages.Unit> units) {
		for (GameMessages.Unit u : units) {
			initial.put(u.getId(), u);
		}
	}

	/**
	 * The units of the last frame become previous data; a unit that is no longer in view keeps
	 * its last seen data there.
	 */
	void readUnits(List<GameMessages.Unit> units) {
		previous.putAll(current);
		current.clear();
		for (GameMessages.Unit u : units) {
			current.put(u.getId(), u);
		}
	}

	/**
	 * Null when the unit is not in the current frame.
	 */
	public GameMessages.Unit getMessage(int id) {
		return current.get(id);
	}

	public GameMessages.Unit getPreviousMessage(int id) {
		return previous.get(id);
	}

	public GameMessages.Unit getInitialMessage(int id) {
		return initial.get(id);
	}
}
