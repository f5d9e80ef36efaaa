package org.zenveto.proxy.model;

import java.util.ArrayList;
import java.util.List;

import org.zenveto.proxy.messages.GameMessages;

/**
 * Queues the bot's commands until Game.flushCommands hands them to the client.
 */
public class CommandManager {

	final List<GameMessages.Command> commands = new ArrayList<GameMessages.Command>();

	public void addCommand(GameMessages.Command command) {
		commands.add(command);
	}
}
