package org.zenveto.proxy.file;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.Message;

import de.jarnbjo.jsnappy.SnzOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.zip.GZIPOutputStream;

import org.zenveto.proxy.messages.BasicTypes;
import org.zenveto.proxy.messages.GameMessages;
import org.zenveto.proxy.messages.Messages;

//The command-line based server.  Creates a socket and waits for a game client to send a handshake and a stream of FrameMessage
public class ReplayRecorderServer implements Runnable {
	public static final int PORT_BASE = 12345;

	private final int port;
	private final File outputFile;

	/**
	 * Prepares the output path. A plain file sitting where the parent directory should be is
	 * deleted, missing directories are created and an old output file is removed. Throws
	 * RuntimeException if any of these steps fails.
	 */
	public ReplayRecorderServer(int port, File outputFile) {
		this.port = port;
		this.outputFile = outputFile;

		File directory = outputFile.getParentFile();
		if (directory != null) {
			if (directory.exists() && !directory.isDirectory()) {
				// something is squatting on our path
				boolean deleted = directory.delete();
				if (!deleted) {
					throw new RuntimeException(directory.getPath() + " already exists as a file but could not be deleted!");
				}
			}
			if (!directory.exists()) {
				// need to create the directory
				boolean created = directory.mkdirs();
				if (!created) {
					throw new RuntimeException("Could not create " + directory.getPath() + "!");
				}
			}
		}

		// clear the file
		if (outputFile.exists()) {
			boolean deleted = outputFile.delete();
			if (!deleted) {
				throw new RuntimeException(outputFile.getPath() + " already exists and could not be deleted!");
			}
		}
	}

	public static void main(String[] args) {
		int port = extractPort(args.length > 0 ? args[0] : null);
		String filename = args.length > 1 ? args[1] : "StoredReplays/test.bin";
		new ReplayRecorderServer(port, new File(filename)).run();
	}

	/**
	 * Arguments below 16 are offsets from PORT_BASE, so "2" gives 12346. Arguments of 16 or more
	 * are the port itself.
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

	@Override public void run() {
		ServerSocket serverSocket = null;
		try {
			serverSocket = new ServerSocket(port);
			// Two-second accept timeout so the loop can notice an interrupt.
			serverSocket.setSoTimeout(2000);
			while (!Thread.interrupted()) {
				// wait for a new client
				System.out.println("Waiting for client connection");
				while (!Thread.currentThread().isInterrupted()) {
					try (Socket clientSocket = serverSocket.accept()) {
						System.out.println("Client connected");
						runGame(clientSocket);
						// only a single game is recorded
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
		builder.mergeDelimitedFrom(input);
		return (T) builder.build();
	}

	//convert the integer into 4 consecutive bytes in (big-endian) order
	byte[] intToBytes(int input) {
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.putInt(input);
		return buf.array();
	}

	//write the given Message to the given OutputStream.
	//First write the 4-byte size of the message, then write the message itself
	private void writeMessage(OutputStream output, Message message) throws IOException {
		output.write(intToBytes(message.getSerializedSize()));
		message.writeTo(output);
		output.flush();
	}

	//after a handshake is established, run the call-and-response game loop.  Record incoming FrameMessage's from the client to the output file, and send back empty FrameCommand's
	private void runGame(Socket socket) {
		// Stays null until the first frame arrives, so a client that drops before any frame leaves
		// no file.
		OutputStream out = null;
		try {
			InputStream input = new BufferedInputStream(socket.getInputStream(), 50 * 1024);
			OutputStream output = new BufferedOutputStream(socket.getOutputStream(), 50 * 1024);

			GameMessages.StaticGameData starting_data = readMessage(input, GameMessages.StaticGameData.newBuilder());

			// client waiting for handshake
			writeMessage(output, BasicTypes.BoxedBoolean.newBuilder().setIsWinner(false).build());

			while (!Thread.currentThread().isInterrupted()) {
				Messages.FrameMessage frame = readMessage(input, Messages.FrameMessage.newBuilder());

				if (out == null) {
					// Data passes through Snz first, then gzip. Readers must unwrap gzip first,
					// then Snz. Static data is written once, delimited, ahead of the first frame.
					out = new SnzOutputStream(new GZIPOutputStream(new FileOutputStream(outputFile)));
					starting_data.writeDelimitedTo(out);
				}				

				// The frame is recorded before replying, so the game-over frame is stored too.
				frame.writeDelimitedTo(out);
				// The recorder never issues orders, so every reply is empty.
				writeMessage(output, Messages.FrameCommands.newBuilder().build());
				output.flush();

				if (frame.getGameover()) {
					// Game End 
					out.close();
					break;
				}	
			}
			if (Thread.interrupted()) {
				System.out.println("Thread Interrupted.");
				if (out != null) out.close();
				// An interrupted recording is removed, not kept partial.
				outputFile.delete();
				return;
			} else {			
				System.out.println("Game Ended");
			}
		} catch (SocketException e) {
			// caused by StarCraft shutting down
			System.out.println("StarCraft has disconnected");
			// On disconnect the partial recording is closed and deleted.
			try {
				if (out != null) {
					out.close();
				}
				outputFile.delete();
			} catch (IOException e1) {
				// the partial recording could not be closed
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A recording that an error cut short is removed too.
			try {
				if (out != null) out.close();
			} catch (IOException e1) {
				// the partial recording could not be closed
			}
			outputFile.delete();
		} 
	}
}
