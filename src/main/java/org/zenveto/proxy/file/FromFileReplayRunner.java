/*
 * Replays a recorded game from a file by feeding its frames to a bot, with no socket involved. The
 * file is gzip-compressed Snz data holding varint-delimited protobufs: one static game data
 * message, then frame messages until one marks game over. Each frame is merged into a fresh Game
 * and turned into bot callbacks. The bot's queued commands are then flushed and dropped, in the
 * same order of steps as ProxyServer.
 */
package org.zenveto.proxy.file;

import com.google.protobuf.AbstractMessage;

import de.jarnbjo.jsnappy.SnzInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.zenveto.proxy.ProxyBot;
import org.zenveto.proxy.ProxyBotFactory;
import org.zenveto.proxy.messages.GameMessages;
import org.zenveto.proxy.messages.Messages;
import org.zenveto.proxy.model.Bwta;
import org.zenveto.proxy.model.Game;
import org.zenveto.proxy.model.Position;
import org.zenveto.proxy.model.Unit;

public class FromFileReplayRunner {	
	private final ProxyBotFactory factory;
	
	public FromFileReplayRunner(ProxyBotFactory factory) {
		this.factory = factory;
	}
	
	//read a length-delimited message from the inputstream into the given builder and return the built message
	@SuppressWarnings("unchecked") private <T> T readMessage(InputStream input, AbstractMessage.Builder<?> builder) throws IOException {
		builder.mergeDelimitedFrom(input);
		return (T) builder.build();
	}

	//read all the FrameMessages and ZENVETO calls from a file and execute them

	public void runGame(String filename){
		File zippedReplayFile = new File(filename);
		ProxyBot bot = null;
		System.out.println("Replaying game from " + filename);			
		// this is a brand new game, so let's init the game and get it ready to run			
		try (InputStream input = new SnzInputStream(new GZIPInputStream(new FileInputStream(zippedReplayFile)))) {
			GameMessages.StaticGameData starting_data = readMessage(input, GameMessages.StaticGameData.newBuilder());
			myPreviousVisibleUnitIds.clear();
			myCurrentVisibleUnitIds.clear();	
			Game g = Game.newGame();
			g.init();
			
			g.readStaticGameData(starting_data);
			boolean won = false;
			while (!Thread.currentThread().isInterrupted()) {
				Messages.FrameMessage frame = readMessage(input, Messages.FrameMessage.newBuilder());
				if (frame.hasTerrainInfo()) {
					// parse Terrain data
					Bwta.getInstance().setTerrainData(frame.getTerrainInfo());
				}				
				g.readFrameMessage(frame);
				// The bot is made after the first frame is merged, so the factory sees a Game with
				// both static and frame data; onStart runs once.
				if (bot == null) {
					bot = factory.getBot(g);
					bot.onStart();
				}
				processCallbacks(frame, bot, g);
				// On game over onEnd replaces onFrame for the last frame; a frame without the
				// winner field counts as a loss.
				if (frame.getGameover()) {
					// Game End 
					won = frame.hasIsWinner() && frame.getIsWinner();
					bot.onEnd(won);
					break;
				}	
				bot.onFrame();

				// The queued commands are taken out of the Game and dropped, since no client
				// exists to execute them.
				g.flushCommands();
			}
			if (Thread.interrupted()) {
				System.out.println("Thread Interrupted.");
				return;
			} else {			
				bot = null;
				System.out.println("Game Ended");
			}			
		}
		catch(Exception e){
			// Any exception ends the replay without calling onEnd.
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Same callback order as ProxyServer: sent text, received text, players who left, unit events,
	 * then nuke detection.
	 */
	private void processCallbacks(Messages.FrameMessage frame, ProxyBot bot, Game g) {
		//update the text callback lists
		for (String sentText : frame.getSentTextList()) {
			bot.onSendText(sentText);
		}
		for (Messages.PlayerText pt : frame.getReceivedTextsList()) {
			bot.onReceiveText(g.getPlayer(pt.getPlayer()), pt.getText());
		}

		//update the playerLeft list
		for (int id : frame.getLeftplayersList()) {
			bot.onPlayerLeft(g.getPlayer(id));
		}

		processUnitCallbacksByProxy(frame, bot, g);

		if (frame.hasNukeDetect()) {
			bot.onNukeDetect(new Position(frame.getNukeDetect().getX(), frame.getNukeDetect().getY()));
		}
	}

	/**
	 * Events are grouped by kind, and each gets a new Unit built from the id alone.
	 */
	private void processUnitCallbacksByProxy(Messages.FrameMessage frame, ProxyBot bot, Game game) {
		for (GameMessages.UnitId u : frame.getCreatedUnitsList()) {
			bot.onUnitCreate(new Unit(u.getId()));
		}

		for (GameMessages.UnitId u: frame.getShownUnitsList()) {
			bot.onUnitShow(new Unit(u.getId()));
		}

		for (GameMessages.UnitId u : frame.getRenegadedUnitsList()) {
			bot.onUnitRenegade(new Unit(u.getId()));
		}

		for (GameMessages.UnitId u: frame.getMorphedUnitsList()) {
			bot.onUnitMorph(new Unit(u.getId()));
		}

		for (GameMessages.UnitId u : frame.getHiddenUnitsList()) {
			bot.onUnitHide(new Unit(u.getId()));
		}

		for (GameMessages.UnitId u : frame.getDestroyedUnitsList()) {
			bot.onUnitDestroy(new Unit(u.getId()));
		}
	}

	//track units that were previously visible
	private final Set<Integer> myPreviousVisibleUnitIds = new HashSet<Integer>();
	private final Set<Integer> myCurrentVisibleUnitIds = new HashSet<Integer>();
}
