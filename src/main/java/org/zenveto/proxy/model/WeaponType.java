package org.zenveto.proxy.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenveto.proxy.messages.GameMessages;

/**
 * A handle on a weapon type id, with its figures from the static game data's table. There is one
 * handle per id.
 */
public class WeaponType {

	private static final Map<Integer, WeaponType> handles = new HashMap<Integer, WeaponType>();
	private static final Map<Integer, GameMessages.WeaponTypeData> table = new HashMap<Integer, GameMessages.WeaponTypeData>();

	public static final WeaponType GAUSS_RIFLE = getWeaponTypeFromId(0);
	public static final WeaponType NONE = getWeaponTypeFromId(130);

	private final int id;

	private WeaponType(int id) {
		this.id = id;
	}

	static WeaponType getWeaponTypeFromId(int id) {
		synchronized (handles) {
			return handles.computeIfAbsent(id, WeaponType::new);
		}
	}

	static void readTable(List<GameMessages.WeaponTypeData> types) {
		for (GameMessages.WeaponTypeData t : types) {
			table.put(t.getId(), t);
		}
	}

	GameMessages.WeaponTypeData data() {
		return table.getOrDefault(id, GameMessages.WeaponTypeData.getDefaultInstance());
	}
}
