/*
 * Player objects are made on first request and kept for the life of the game, and each frame's
 * states replace the old ones.
 */
package org.zenveto.proxy.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenveto.proxy.messages.Messages;

/**
 * Holds one Player per id, so players compare by identity.
 */
public class PlayerManager {

	private final Game game;
	private final Map<Integer, Player> players = new HashMap<Integer, Player>();

	PlayerManager(Game game) {
		this.game = game;
	}

	public Player getPlayer(int id) {
		return players.computeIfAbsent(id, i -> new Player(game, i));
	}

	/**
	 * A player missing from the list keeps the state it had before.
	 */
	void readPlayers(List<Messages.PlayerState> states) {
		for (Messages.PlayerState s : states) {
			getPlayer(s.getId()).state = s;
		}
	}
}
