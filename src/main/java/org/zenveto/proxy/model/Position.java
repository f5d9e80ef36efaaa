/*
 * A value type in pixels that converts to and from the protobuf Position message. equals and
 * hashCode use both coordinates, so positions work as set and map keys.
 */
package org.zenveto.proxy.model;

import org.zenveto.proxy.messages.BasicTypes;

/**
 * A point on the map in pixels.
 */
public class Position {

	public static final Position INVALID = new Position(32000, 32000);

	private final int x;
	private final int y;

	public Position(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * The top left pixel of the tile.
	 */
	public Position(TilePosition tile) {
		// Tile (2, 3) gives pixel (64, 96).
		this(tile.x() * 32, tile.y() * 32);
	}

	public Position(BasicTypes.Position message) {
		this(message.getX(), message.getY());
	}

	public int x() {
		return x;
	}

	public int y() {
		return y;
	}

	public double getDistance(Position other) {
		// Straight-line distance: (0, 0) to (3, 4) gives 5.0.
		return Math.hypot(x - other.x, y - other.y);
	}

	public BasicTypes.Position getMessage() {
		return BasicTypes.Position.newBuilder().setX(x).setY(y).build();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Position && ((Position) obj).x == x && ((Position) obj).y == y;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since equal coordinates give equal hashes.
		return 31 * x + y;
	}

	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
