/*
 * Keeps two process-wide lists of string ids, raw and cooked, that any code can extend; readers
 * get an unmodifiable snapshot copy, so later additions never change a list already handed out.
 */
package net.zentetra.additions.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NomadTips {

	private static final List<String> RAW = new CopyOnWriteArrayList<>();
	private static final List<String> COOKED = new CopyOnWriteArrayList<>();

	private NomadTips() {}

	public static void addRaw(String... ids) {
		add(RAW, ids);
	}

	public static void addCooked(String... ids) {
		add(COOKED, ids);
	}

	public static List<String> raw() {
		return List.copyOf(RAW);
	}

	public static List<String> cooked() {
		return List.copyOf(COOKED);
	}

	/**
	 * Ids are trimmed before the duplicate check, so " a " added after "a" is skipped, and null or
	 * blank entries are dropped.
	 */
	private static void add(List<String> to, String... ids) {
		for (String id : ids) {
			if (id != null && !id.isBlank() && !to.contains(id.trim()))
				to.add(id.trim());
		}
	}
}
