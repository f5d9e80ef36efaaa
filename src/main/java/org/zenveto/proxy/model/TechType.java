/*
 * Wraps a tech type id for sending as a message. Each getTechTypeFromId call makes a new object
 * and equals is not overridden, so compare handles by id, not with ==.
 */
package org.zenveto.proxy.model;

import org.zenveto.proxy.messages.GameMessages;

/**
 * A handle on a tech type id.
 */
public class TechType {

	public static final TechType UNKNOWN = new TechType(46);

	private final int id;

	private TechType(int id) {
		this.id = id;
	}

	public static TechType getTechTypeFromId(int id) {
		return new TechType(id);
	}

	public GameMessages.TechType getTypeMessage() {
		return GameMessages.TechType.newBuilder().setId(id).build();
	}
}
