package org.zenveto.proxy;

import org.zenveto.proxy.model.Player;
import org.zenveto.proxy.model.Position;
import org.zenveto.proxy.model.Unit;

/**
 * A bot, called by ProxyServer or FromFileReplayRunner. onStart comes after the first frame has
 * been read; then each frame gives its callbacks and onFrame, and the last frame onEnd instead.
 */
public interface ProxyBot {
	void onStart();

	void onFrame();

	void onEnd(boolean isWinner);

	void onSendText(String text);

	void onReceiveText(Player player, String text);

	void onPlayerLeft(Player player);

	void onNukeDetect(Position target);

	void onUnitCreate(Unit unit);

	void onUnitShow(Unit unit);

	void onUnitRenegade(Unit unit);

	void onUnitMorph(Unit unit);

	void onUnitHide(Unit unit);

	void onUnitDestroy(Unit unit);

	/**
	 * The client went away before the game ended.
	 */
	void onDroppedConnection();
}
