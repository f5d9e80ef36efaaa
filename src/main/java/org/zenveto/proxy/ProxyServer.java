/*
 * Hosts one bot for one game over a TCP socket: main builds a bot factory from a class name, run
 * accepts a single client, and runGame drives the exchange. The client first sends static game
 * data. That data is loaded into a fresh Game and saved once as a gzip file, and the server
 * answers with a boolean handshake. Each later frame is merged into the Game and turned into bot
 * callbacks by processCallbacks, then the bot's queued commands are flushed and sent back, so
 * client and server alternate one frame and one command set. Incoming messages are
 * varint-delimited protobufs, while outgoing ones carry a 4-byte big-endian length prefix.
 */
package org.zenveto.proxy;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.zenveto.proxy.messages.BasicTypes;
import org.zenveto.proxy.messages.GameMessages;
import org.zenveto.proxy.messages.Messages;
import org.zenveto.proxy.model.Bwta;
import org.zenveto.proxy.model.Game;
import org.zenveto.proxy.model.Player;
import org.zenveto.proxy.model.Position;
import org.zenveto.proxy.model.ROUnit;
import org.zenveto.proxy.model.Unit;
import org.zenveto.proxy.model.UnitType;
import org.zenveto.proxy.util.Pair;

//The command-line based server.  Creates a socket and waits for a game client to send a handshake and a stream of FrameMessage
public class ProxyServer implements Runnable {
	/**
	 * Base port; extractPort treats arguments below 16 as offsets from it.
	 */
	public static final int PORT_BASE = 12345;

	private final ProxyBotFactory factory;
	private final int port;
	/**
	 * When null, no status file is written during play.
	 */
	private final String heartbeatFilename;

	public ProxyServer(ProxyBotFactory factory, int port, String heartbeatFilename) {
		this.port = port;
		this.factory = factory;
		this.heartbeatFilename = heartbeatFilename;
	}

	/**
	 * Arguments are the factory class name, then an optional port or slot number, then an optional
	 * heartbeat file path; with no arguments getFactory throws.
	 */
	public static void main(String[] args) {
		ProxyBotFactory factory = getFactory(args);
		int port = extractPort(args.length > 1 ? args[1] : null);
		String heartbeatFilename = args.length > 2 ? args[2] : null;
		new ProxyServer(factory, port, heartbeatFilename).run();
	}

	/**
	 * Values below 16 are slot numbers counted from 1, so 1 gives 12345 and 3 gives 12347; 0 and
	 * negatives clamp to the base port, and 16 or more is used as the port itself. Null gives the
	 * base port, and non-numeric text throws NumberFormatException.
	 */
	public static int extractPort(String arg) {
		int port = PORT_BASE;
		if (arg != null) {
			// user-specified port
			int extra = Integer.parseInt(arg);
			if (extra < 16) {
				port += Math.max(extra - 1, 0);
			} else {
				port = extra;
			}
		}
		return port;
	}

	private static ProxyBotFactory getFactory(String[] args) {
		if (args.length == 0) {
			throw new RuntimeException("Need to specify a ProxyBotFactory class as a command-line argument!");
		}
		try {
			// The class needs a public no-argument constructor and must implement ProxyBotFactory,
			// otherwise the reflective call or the cast fails and is rethrown as a
			// RuntimeException.
			return (ProxyBotFactory) Class.forName(args[0]).newInstance();
		} catch (Exception e) {
			System.out.println("Could not instantiate an object of class " + args[0]);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override public void run() {
		ServerSocket serverSocket = null;
		try {
			serverSocket = new ServerSocket(port);
			// The two-second accept timeout lets the loops below notice an interrupt instead of
			// blocking in accept indefinitely.
			serverSocket.setSoTimeout(2000);
			while (!Thread.interrupted()) {
				// wait for a new client
				System.out.println("Waiting for client connection");
				while (!Thread.currentThread().isInterrupted()) {
					// try-with-resources closes the client socket when runGame returns, whether
					// the game finished or failed.
					try (Socket clientSocket = serverSocket.accept()) {
						System.out.println(clientSocket.isConnected());
						System.out.println("Client connected");
						runGame(clientSocket);
						// only a single game is served
						return;
					} catch (SocketTimeoutException ste) {
						// timeout check for interrupted status
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	//read a length-delimited message from the inputstream into the given builder and return the built message
	@SuppressWarnings("unchecked") private <T> T readMessage(InputStream input, AbstractMessage.Builder<?> builder) throws IOException {
		// Reads a varint length prefix and then that many bytes; the unchecked cast relies on the
		// caller's target type matching the builder's message type.
		builder.mergeDelimitedFrom(input);
		return (T) builder.build();
	}

	//convert the integer into 4 consecutive bytes in (big-endian) order
	byte[] intToBytes(int input) {
		// For example 300 becomes the bytes 0, 0, 1, 44.
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.putInt(input);
		return buf.array();
	}

	//write the given Message to the given OutputStream.
	//First write the 4-byte size of the message, then write the message itself
	private void writeMessage(OutputStream output, Message message) throws IOException {
		// The length goes first so the reader knows how many bytes to take; the flush pushes the
		// buffered bytes out before the next read blocks.
		output.write(intToBytes(message.getSerializedSize()));
		message.writeTo(output);
		output.flush();
	}

	//after a handshake is established, run the call-and-response game loop.  Process incoming FrameMessage's from the client, call bot methods, and send back FrameCommand's
	private void runGame(Socket socket) {
		ProxyBot bot = null;
		boolean won = false;
		try {
			// Both directions use 50 KB buffers, so output only leaves when flushed, which
			// writeMessage does after every message.
			InputStream input = new BufferedInputStream(socket.getInputStream(), 50 * 1024);
			OutputStream output = new BufferedOutputStream(socket.getOutputStream(), 50 * 1024);

			GameMessages.StaticGameData starting_data = readMessage(input, GameMessages.StaticGameData.newBuilder());
			// These are instance fields, so they are reset for each game; the frame counter drives
			// the heartbeat.
			myPreviousVisibleUnitIds.clear();
			myCurrentVisibleUnitIds.clear();
			myCurrentFrameNum = 0;

			Game g = Game.newGame();
			g.init();
			g.readStaticGameData(starting_data);

			// write the static data to a file
			if (!(new File("resources/staticGameData.bin").exists())) {
				// create the folder if it doesn't exist
				new File("resources").mkdir();
				// Stored gzip-compressed and without any length prefix, unlike the messages on the
				// socket.
				OutputStream out = new GZIPOutputStream(new FileOutputStream("resources/staticGameData.bin"));
				starting_data.writeTo(out);
				out.close();
			}

			// client waiting for handshake
			writeMessage(output, BasicTypes.BoxedBoolean.newBuilder().setIsWinner(false).build());

			String botName = null;
			String botCode = null;
			while (!Thread.currentThread().isInterrupted()) {
				Messages.FrameMessage frame = readMessage(input, Messages.FrameMessage.newBuilder());
				// Terrain arrives only in frames that carry it and goes into the shared Bwta
				// singleton before the frame updates the Game.
				if (frame.hasTerrainInfo()) {
					// parse Terrain data
					Bwta.getInstance().setTerrainData(frame.getTerrainInfo());
				}
				// The Game is updated before any callback so the bot sees this frame's state.
				g.readFrameMessage(frame);

				// client is waiting at the handshake
				if (bot == null) {
					// The bot is created on the first frame, once the Game holds both static and
					// frame data, and onStart runs before any other callback.
					bot = factory.getBot(g);
					// Name and code come from a proxy-info.txt resource next to the bot's class;
					// without it both stay null and are never set on the commands.
					Pair<String,String> nameAndCode = inferBotName(bot.getClass());
					if (nameAndCode != null) {
						//Set bot name for this match
						botName = nameAndCode.getFirst();
						botCode = nameAndCode.getSecond();						
					}
					bot.onStart();
				}

				processCallbacks(frame, bot, g);
				// On game over an empty command set is still sent so the client gets its reply,
				// then onEnd runs and onFrame is skipped for that frame.
				if (frame.getGameover()) {
					// Game End 
					writeMessage(output, Messages.FrameCommands.newBuilder().build());		
					// A frame without the winner field counts as a loss.
					won = frame.hasIsWinner() && frame.getIsWinner();
					bot.onEnd(won);
					break;
				}			
				bot.onFrame();

				// Heart Beat
				if (heartbeatFilename != null && myCurrentFrameNum % 100 == 0) {
					PrintWriter pw = null;
					try {
						pw = new PrintWriter(heartbeatFilename);
						Player p = g.self();
						pw.println("Frame number: " + myCurrentFrameNum);
						pw.println("Supply: " + p.supplyUsed() + "/" + p.supplyTotal());
						// The set makes each unit type print once, alongside its total count from
						// allUnitCount.
						Set<UnitType> types = new HashSet<UnitType>();
						for (ROUnit u : p.getUnits()) {
							UnitType type = u.getType();
							if (!types.contains(type)) {
								types.add(type);
								pw.println(type.getName() + ": " + p.allUnitCount(type));
							}
						}
					} catch (Exception e) {
						System.out.println("Couldn't write game status to file " + heartbeatFilename);
					} finally {
						if (pw != null) {
							pw.close();
						}
					}
				}

				//Send which commands to execute
				Messages.FrameCommands.Builder commandBuilder = g.flushCommands();
				if (botName != null) commandBuilder.setBotName(botName);
				if (botCode != null) commandBuilder.setBotCode(botCode);

				Messages.FrameCommands commands = commandBuilder.build();

				// Send command to the client, to be executed
				writeMessage(output, commands);

				output.flush();
				// Counts command sets sent by this server rather than reading a frame number from
				// the message.
				myCurrentFrameNum++;
			}
			// Thread.interrupted() clears the interrupt flag as it checks it.
			if (Thread.interrupted()) {
				System.out.println("Thread Interrupted.");
				return;
			} else {			
				bot = null;
				System.out.println("Game Ended");
			}
		} catch (SocketException e) {
			// caused by StarCraft shutting down
			System.out.println("StarCraft has disconnected");
			// The bot hears of the lost connection only if it exists, that is, after at least one
			// frame arrived.
			if (bot != null) {
				bot.onDroppedConnection();
			}
		} catch (Exception e) {
			// Other failures are printed and the game ends without onEnd or onDroppedConnection.
			e.printStackTrace();
		} 
	}

	/**
	 * Reads the first two lines of the resource, trimmed, as name and code; a missing resource or
	 * any error while reading, including fewer than two lines, yields null.
	 */
	private Pair<String,String> inferBotName(Class<?> botClass) {
		InputStream is = botClass.getResourceAsStream("/proxy-info.txt");
		if (is != null) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
				String botName = br.readLine().trim();
				String botCode = br.readLine().trim();
				is.close();
				return Pair.makePair(botName, botCode);
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Callbacks fire in a fixed order: sent text, received text, players who left, unit events,
	 * then nuke detection; player ids are resolved through the Game, which must already hold this
	 * frame.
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
	 * Unit events go out grouped by kind in the order created, shown, renegaded, morphed, hidden,
	 * destroyed, so a unit created and destroyed in one frame is reported as created first. Each
	 * callback gets a new Unit built from the id alone.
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
	private int myCurrentFrameNum = 0;
	/**
	 * Both sets are cleared at the start of each game in runGame.
	 */
	private final Set<Integer> myPreviousVisibleUnitIds = new HashSet<Integer>();
	private final Set<Integer> myCurrentVisibleUnitIds = new HashSet<Integer>();
}
