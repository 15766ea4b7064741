/*
 * Process-wide list of extra item strings that any code can add to; entries are trimmed, null,
 * blank and duplicate ones are skipped, and readers get an unmodifiable snapshot.
 */
package net.zentetra.additions.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SupplyLots {

	private static final List<String> EXTRA = new CopyOnWriteArrayList<>();

	private SupplyLots() {}

	public static void add(String... items) {
		for (String item : items) {
			if (item != null && !item.isBlank() && !EXTRA.contains(item.trim()))
				EXTRA.add(item.trim());
		}
	}

	public static List<String> extra() {
		return List.copyOf(EXTRA);
	}
}
