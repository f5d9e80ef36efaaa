/*
 * Stand-in for the game and its client module, which are the host and are not rebuilt here. It
 * plays their part from a script: it connects to the server, sends the static game data and then
 * one frame after another, and prints each reply.
 */
package gameclient;

import com.google.protobuf.TextFormat;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.zenveto.proxy.messages.BasicTypes;
import org.zenveto.proxy.messages.GameMessages;
import org.zenveto.proxy.messages.Messages;

public class StandInGameClient {

	/**
	 * Arguments: the port on localhost and the script. The script is protobuf text format: a
	 * StaticGameData block, then one FrameMessage block per frame, blocks separated by a line
	 * "---".
	 */
	public static void main(String[] args) throws IOException {
		String script = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
		String[] blocks = script.split("(?m)^---$");
		GameMessages.StaticGameData.Builder staticData = GameMessages.StaticGameData.newBuilder();
		TextFormat.merge(blocks[0], staticData);

		Socket socket = new Socket("localhost", Integer.parseInt(args[0]));
		DataInputStream input = new DataInputStream(socket.getInputStream());
		OutputStream output = socket.getOutputStream();
		staticData.build().writeDelimitedTo(output);
		output.flush();
		System.out.println("handshake: " + TextFormat.shortDebugString(BasicTypes.BoxedBoolean.parseFrom(readReply(input))));

		boolean gameover = false;
		for (int i = 1; i < blocks.length && !gameover; i++) {
			Messages.FrameMessage.Builder frame = Messages.FrameMessage.newBuilder();
			TextFormat.merge(blocks[i], frame);
			frame.build().writeDelimitedTo(output);
			output.flush();
			Messages.FrameCommands commands = Messages.FrameCommands.parseFrom(readReply(input));
			System.out.println("frame " + frame.getFrameCount() + ": " + TextFormat.shortDebugString(commands));
			gameover = frame.getGameover();
		}
		if (!gameover) {
			// a game that crashes drops the connection with a reset
			socket.setSoLinger(true, 0);
		}
		socket.close();
	}

	//read a reply: its 4-byte big-endian length, then the message
	private static byte[] readReply(DataInputStream input) throws IOException {
		byte[] message = new byte[input.readInt()];
		input.readFully(message);
		return message;
	}
}
