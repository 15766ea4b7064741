// Stand-in for the host villages mod: ReconciliationSummary, what a village made and used while no
// player was near (plain: item id -> count).
package com.alex.test.village.economy;

import java.util.Map;

public record ReconciliationSummary(Map<String, Integer> itemsProduced, Map<String, Integer> itemsConsumed) {}
