package org.zenveto.proxy.example;

import org.zenveto.proxy.ProxyBot;
import org.zenveto.proxy.ProxyBotFactory;
import org.zenveto.proxy.model.Game;

/**
 * Makes the example bot. Run it with
 * java -cp proxy.jar org.zenveto.proxy.ProxyServer org.zenveto.proxy.example.ExampleBotFactory
 */
public class ExampleBotFactory implements ProxyBotFactory {

	@Override public ProxyBot getBot(Game game) {
		return new ExampleBot(game);
	}
}
