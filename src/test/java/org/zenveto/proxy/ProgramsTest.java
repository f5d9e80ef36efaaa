/*
 * Each test starts a server program in its own thread on a free port and plays a script through
 * StandInGameClient. The script's first section holds the static data and each later section a
 * frame. The tests then compare the callbacks TestBot recorded, and the text printed to
 * System.out, which captureOutput redirects before each test and restoreOutput puts back after.
 */
package org.zenveto.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zenveto.proxy.file.FromFileReplayRunner;
import org.zenveto.proxy.file.FromFileReplayStatCollector;
import org.zenveto.proxy.file.ReplayRecorderServer;
import org.zenveto.proxy.messages.GameMessages;
import org.zenveto.proxy.messages.Messages;
import org.zenveto.proxy.model.Game;
import org.zenveto.proxy.model.Player;
import org.zenveto.proxy.model.Position;
import org.zenveto.proxy.model.Unit;

import gameclient.StandInGameClient;

/**
 * Plays scripted games through the programs and the stand-in game client.
 */
public class ProgramsTest {

	/**
	 * Frame 0 carries text and the creation of unit 1. Frame 100 reports each remaining event for
	 * unit 2 and a nuke at (5, 6). With no game-over frame, the client ends without a result;
	 * tests that need onEnd append a frame 101 marked gameover.
	 */
	private static final String SCRIPT = "selfId: 0 mapWidth: 4\n---\n"
			+ "frameCount: 0 units { id: 1 player: 0 exists: true } players { id: 0 supplyUsed: 4 supplyTotal: 20 }"
			+ " sentText: 'gg' receivedTexts { player: 1 text: 'hi' } createdUnits { id: 1 }\n---\n"
			+ "frameCount: 100 units { id: 1 player: 0 exists: true } leftplayers: 1 shownUnits { id: 2 } renegadedUnits { id: 2 }"
			+ " morphedUnits { id: 2 } hiddenUnits { id: 2 } destroyedUnits { id: 2 } nukeDetect { x: 5 y: 6 }";

	/**
	 * Expected order: start comes once the first frame is read, and each frame's events come
	 * before its onFrame. Tests append "end true" for a game-over frame or "dropped" for a script
	 * without one.
	 */
	private static final List<String> CALLBACKS = Arrays.asList("start", "sendText gg", "receiveText 1 hi", "create 1",
			"frame", "playerLeft 1", "show 2", "renegade 2", "morph 2", "hide 2", "destroy 2", "nuke 5,6", "frame");

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;

	/**
	 * Records its callbacks and stops its unit 1 each frame.
	 */
	public static class TestBot implements ProxyBot, ProxyBotFactory {
		/**
		 * Static because ProxyServer builds its own TestBot from the class name, and the test can
		 * only see what that instance records.
		 */
		static final List<String> calls = new ArrayList<String>();
		Game game;

		/**
		 * TestBot serves as both factory and bot. It keeps the game so the player callbacks can
		 * check identity against game.getPlayer(1), recording "?" for any other object.
		 */
		public ProxyBot getBot(Game game) { this.game = game; return this; }
		public void onStart() { calls.add("start"); }
		/**
		 * The queued stop is what the first test looks for as "type: stop" in the printed output.
		 */
		public void onFrame() { calls.add("frame"); new Unit(1).stop(); }
		public void onEnd(boolean isWinner) { calls.add("end " + isWinner); }
		public void onSendText(String text) { calls.add("sendText " + text); }
		public void onReceiveText(Player player, String text) { calls.add("receiveText " + (player == game.getPlayer(1) ? 1 : "?") + " " + text); }
		public void onPlayerLeft(Player player) { calls.add("playerLeft " + (player == game.getPlayer(1) ? 1 : "?")); }
		public void onNukeDetect(Position target) { calls.add("nuke " + target.x() + "," + target.y()); }
		public void onUnitCreate(Unit unit) { calls.add("create " + unit.getID()); }
		public void onUnitShow(Unit unit) { calls.add("show " + unit.getID()); }
		public void onUnitRenegade(Unit unit) { calls.add("renegade " + unit.getID()); }
		public void onUnitMorph(Unit unit) { calls.add("morph " + unit.getID()); }
		public void onUnitHide(Unit unit) { calls.add("hide " + unit.getID()); }
		public void onUnitDestroy(Unit unit) { calls.add("destroy " + unit.getID()); }
		public void onDroppedConnection() { calls.add("dropped"); }
	}

	@Before
	public void captureOutput() {
		TestBot.calls.clear();
		// Autoflush is on, so text printed by the server thread is in out by the time the test
		// reads it.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreOutput() {
		System.setOut(stdout);
	}

	@Test
	public void proxyServerPlaysAScriptedGame() throws Exception {
		File staticData = new File("resources/staticGameData.bin");
		// Deleted first so that the later gzip check reads the file written by this run.
		staticData.delete();
		File heartbeat = tmp.newFile();
		String port = freePort();
		play(() -> ProxyServer.main(new String[] { TestBot.class.getName(), port, heartbeat.getPath() }), port,
				SCRIPT + "\n---\nframeCount: 101 gameover: true isWinner: true");

		List<String> expected = new ArrayList<String>(CALLBACKS);
		expected.add("end true");
		assertEquals(expected, TestBot.calls);
		assertTrue(out.toString().contains("type: stop"));
		assertTrue(out.toString().contains("botName: \"TestBot\""));
		assertTrue(out.toString().contains("botCode: \"TB1\""));
		// Frame 0's state gives the heartbeat's first two lines: frame number 0 and supply 4/20.
		assertEquals(Arrays.asList("Frame number: 0", "Supply: 4/20"), Files.readAllLines(heartbeat.toPath()).subList(0, 2));
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(staticData))) {
			assertEquals(4, GameMessages.StaticGameData.parseFrom(in).getMapWidth());
		}

		TestBot.calls.clear();
		String port2 = freePort();
		// This run has no heartbeat path and no game-over frame, so the bot gets
		// onDroppedConnection where the first run got onEnd.
		play(() -> ProxyServer.main(new String[] { TestBot.class.getName(), port2 }), port2, SCRIPT);
		expected = new ArrayList<String>(CALLBACKS);
		expected.add("dropped");
		assertEquals(expected, TestBot.calls);
	}

	@Test
	public void extractPortTakesSmallNumbersAsOffsets() {
		// Per these expectations, a null or negative value gives 12345. Numbers from 2 to 15 give
		// 12344 + n, e.g. 3 gives 12347. A value of 16 is used as the port itself.
		assertEquals(12345, ProxyServer.extractPort(null));
		assertEquals(12345, ProxyServer.extractPort("-3"));
		assertEquals(12347, ProxyServer.extractPort("3"));
		assertEquals(12359, ProxyServer.extractPort("15"));
		assertEquals(16, ProxyServer.extractPort("16"));
		assertEquals(12346, ReplayRecorderServer.extractPort("2"));
		assertEquals(16, ReplayRecorderServer.extractPort("16"));
	}

	@Test
	public void aRecordingReplaysWithTheSameCallbacks() throws Exception {
		// The replays folder does not exist yet, so recording.exists also shows that the recorder
		// created the directory.
		File recording = new File(tmp.getRoot(), "replays/game.pbz");
		String port = freePort();
		play(() -> ReplayRecorderServer.main(new String[] { port, recording.getPath() }), port,
				SCRIPT + "\n---\nframeCount: 101 gameover: true isWinner: true");
		assertTrue(recording.exists());

		// The recorder has no bot, so calls is still empty here, and the replay must give exactly
		// the live run's callbacks.
		new FromFileReplayRunner(new TestBot()).runGame(recording.getPath());
		List<String> expected = new ArrayList<String>(CALLBACKS);
		expected.add("end true");
		assertEquals(expected, TestBot.calls);

		new FromFileReplayStatCollector().runGame(recording.getPath());
		String printed = out.toString();
		// The collector prints "static" and the map width 4, then one tab-separated row each for
		// frames 0 and 100 before "Game Ended". The game-over frame 101 gets no row.
		assertTrue(printed.contains("static\t4\n"));
		assertTrue(printed.matches("(?s).*\n0\t\\d+\t\\d+\t\\d+\n100\t\\d+\t\\d+\t\\d+\nGame Ended.*"));
	}

	@Test
	public void aDroppedRecordingIsRemoved() throws Exception {
		File recording = new File(tmp.getRoot(), "game.pbz");
		String port = freePort();
		// Constructed directly and run as a Runnable. The script has no game-over frame, so the
		// recording must not remain afterwards.
		play(new ReplayRecorderServer(Integer.parseInt(port), recording), port, SCRIPT);
		assertFalse(recording.exists());
	}

	@Test
	public void anInterruptStopsTheServersAndRemovesThePartialRecording() throws Exception {
		// interrupted while waiting for a client
		Thread proxy = new Thread(new ProxyServer(new TestBot(), Integer.parseInt(freePort()), null));
		Thread recorder = new Thread(new ReplayRecorderServer(Integer.parseInt(freePort()), tmp.newFile()));
		proxy.start();
		recorder.start();
		// The pause lets both servers reach their wait for a client before the interrupt, and the
		// bounded joins keep a hung server from hanging the test.
		Thread.sleep(500);
		proxy.interrupt();
		recorder.interrupt();
		proxy.join(5000);
		recorder.join(5000);
		assertFalse(proxy.isAlive() || recorder.isAlive());

		// interrupted while recording
		File recording = new File(tmp.getRoot(), "game.pbz");
		String port = freePort();
		recorder = new Thread(new ReplayRecorderServer(Integer.parseInt(port), recording));
		recorder.start();
		Thread.sleep(500);
		// The test acts as the client here. It writes length-delimited messages and reads each
		// reply as a four-byte length from readInt followed by that many bytes.
		try (Socket socket = new Socket("localhost", Integer.parseInt(port))) {
			DataInputStream input = new DataInputStream(socket.getInputStream());
			GameMessages.StaticGameData.newBuilder().build().writeDelimitedTo(socket.getOutputStream());
			input.readFully(new byte[input.readInt()]);
			Messages.FrameMessage.newBuilder().setFrameCount(0).build().writeDelimitedTo(socket.getOutputStream());
			input.readFully(new byte[input.readInt()]);
			recorder.interrupt();
			// Sent after the interrupt, so that a recorder blocked reading the socket receives a
			// message. The test then expects the file removed and "Thread Interrupted." printed.
			Messages.FrameMessage.newBuilder().setFrameCount(1).build().writeDelimitedTo(socket.getOutputStream());
			recorder.join(5000);
		}
		assertFalse(recording.exists());
		assertTrue(out.toString().contains("Thread Interrupted."));
	}

	private static String freePort() throws Exception {
		// Port 0 lets the system choose a free port, and the socket is closed on return so the
		// server under test can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return Integer.toString(s.getLocalPort());
		}
	}

	/**
	 * Runs the server in a thread of its own and the stand-in client against it.
	 */
	private void play(Runnable server, String port, String script) throws Exception {
		File scriptFile = tmp.newFile();
		Files.write(scriptFile.toPath(), script.getBytes());
		Thread t = new Thread(server);
		t.start();
		// The pause lets the server start listening before the client connects. After the bounded
		// join, the assert fails the test if the server thread is still running.
		Thread.sleep(500);
		StandInGameClient.main(new String[] { port, scriptFile.getPath() });
		t.join(10000);
		assertFalse(t.isAlive());
	}
}
