package org.zenveto.proxy.model;

import java.util.HashSet;
import java.util.Set;

import org.zenveto.proxy.messages.BasicTypes;

/**
 * A tile of the map, 32 pixels square.
 */
public class TilePosition {

	public static final TilePosition INVALID = new TilePosition(1000, 1000);

	private final int x;
	private final int y;

	public TilePosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public TilePosition(BasicTypes.TilePosition message) {
		this(message.getX(), message.getY());
	}

	public int x() {
		return x;
	}

	public int y() {
		return y;
	}

	public TilePosition add(int dx, int dy) {
		return new TilePosition(x + dx, y + dy);
	}

	public BasicTypes.TilePosition getMessage() {
		return BasicTypes.TilePosition.newBuilder().setX(x).setY(y).build();
	}

	/**
	 * The width x height tiles whose top left one is the given tile.
	 */
	public static Set<TilePosition> getTilePositions(TilePosition topLeft, int width, int height) {
		return getTiles(topLeft.x, topLeft.y, topLeft.x + width - 1, topLeft.y + height - 1);
	}

	/**
	 * The tiles that the pixel box reaching left, right, up and down from the position touches.
	 */
	public static Set<TilePosition> getTilePositions(Position p, int left, int right, int up, int down) {
		return getTiles((p.x() - left) / 32, (p.y() - up) / 32, (p.x() + right) / 32, (p.y() + down) / 32);
	}

	private static Set<TilePosition> getTiles(int left, int top, int right, int bottom) {
		Set<TilePosition> tiles = new HashSet<TilePosition>();
		for (int tx = left; tx <= right; tx++) {
			for (int ty = top; ty <= bottom; ty++) {
				tiles.add(new TilePosition(tx, ty));
			}
		}
		return tiles;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TilePosition && ((TilePosition) obj).x == x && ((TilePosition) obj).y == y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}
}
