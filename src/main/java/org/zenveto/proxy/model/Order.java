/*
 * Names a few order ids as constants. getOrderFromId makes a new object on every call, and equals
 * is not overridden, so two handles for the same id are not equal; compare getID values instead.
 */
package org.zenveto.proxy.model;

/**
 * A handle on an order id.
 */
public class Order {

	public static final Order STOP = new Order(1);
	public static final Order GUARD = new Order(2);
	public static final Order PLAYER_GUARD = new Order(3);
	public static final Order NOTHING = new Order(23);
	public static final Order NOTHING_3 = new Order(24);
	public static final Order CARRIER_HOLD_POSITION = new Order(57);
	public static final Order REAVER_HOLD_POSITION = new Order(62);
	public static final Order HOLD_POSITION = new Order(107);
	public static final Order GUARD_POST = new Order(160);
	public static final Order NONE = new Order(189);
	public static final Order UNKNOWN = new Order(190);

	private final int id;

	private Order(int id) {
		this.id = id;
	}

	/**
	 * No cache: getOrderFromId(1) == STOP is false, though both give getID() == 1.
	 */
	public static Order getOrderFromId(int id) {
		return new Order(id);
	}

	public int getID() {
		return id;
	}
}
