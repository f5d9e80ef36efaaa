package org.zenveto.proxy;

import org.zenveto.proxy.model.Game;

/**
 * Makes the bot for a game. ProxyServer creates the factory by its class name, so an
 * implementation needs a public no-argument constructor.
 */
public interface ProxyBotFactory {
	ProxyBot getBot(Game game);
}
