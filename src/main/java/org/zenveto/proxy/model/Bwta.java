package org.zenveto.proxy.model;

import org.zenveto.proxy.messages.Messages;

/**
 * Keeps the terrain analysis that the client sends with a frame.
 */
public class Bwta {

	private static final Bwta instance = new Bwta();

	private Messages.TerrainInfo terrainData;

	public static Bwta getInstance() {
		return instance;
	}

	/**
	 * Replaces the data kept before.
	 */
	public void setTerrainData(Messages.TerrainInfo terrainData) {
		this.terrainData = terrainData;
	}
}
