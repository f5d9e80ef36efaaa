/*
 * Prints size statistics for a recorded game file without running a bot. It reads the same
 * gzip-compressed Snz stream of delimited protobufs and prints the static data size. For every
 * frame whose frame count is a multiple of 100 it prints a tab-separated line: frame count, total
 * frame size, bytes in units, and the rest. Reading stops at the game-over frame, on interrupt, or
 * on any exception, which is printed.
 */
package org.zenveto.proxy.file;

import com.google.protobuf.AbstractMessage;

import de.jarnbjo.jsnappy.SnzInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.zenveto.proxy.messages.GameMessages;
import org.zenveto.proxy.messages.Messages;

public class FromFileReplayStatCollector {	
	
	//read a length-delimited message from the inputstream into the given builder and return the built message
	@SuppressWarnings("unchecked") private <T> T readMessage(InputStream input, AbstractMessage.Builder<?> builder) throws IOException {
		builder.mergeDelimitedFrom(input);
		return (T) builder.build();
	}

	//read all the FrameMessages from a file and print their sizes every 100 frames

	public void runGame(String filename){
		File zippedReplayFile = new File(filename);
		System.out.println("Replaying game from " + filename);			
		try (InputStream input = new SnzInputStream(new GZIPInputStream(new FileInputStream(zippedReplayFile)))) {
			GameMessages.StaticGameData starting_data = readMessage(input, GameMessages.StaticGameData.newBuilder());
			System.out.println("static\t" + starting_data.getSerializedSize());
			while (!Thread.currentThread().isInterrupted()) {
				Messages.FrameMessage frame = readMessage(input, Messages.FrameMessage.newBuilder());
				// Uses the frame count stored in the message, so the sampled frames follow game
				// time rather than their position in the file.
				if (frame.getFrameCount() % 100 == 0) {
					int unitSize = 0;
					for (GameMessages.Unit u : frame.getUnitsList()) {
						// Adds each unit message's own size; the tag and length bytes that wrap
						// each unit inside the frame are not counted, so they end up in otherSize.
						unitSize += u.getSerializedSize();
					}
					int otherSize = frame.getSerializedSize() - unitSize;
					System.out.println(frame.getFrameCount() + "\t" + frame.getSerializedSize() 
							 + "\t" + unitSize + "\t" + otherSize);
				}
				
				if (frame.getGameover()) {
					// Game End 
					break;
				}	
			}
			if (Thread.interrupted()) {
				System.out.println("Thread Interrupted.");
				return;
			} else {			
				System.out.println("Game Ended");
			}			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	
	}
	

	public static void main(String[] args){
		// The relative path is resolved against the working directory.
		new FromFileReplayStatCollector().runGame("0/17275.pbz");
	}

}
