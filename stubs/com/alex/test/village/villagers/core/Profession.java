// Stand-in for the host villages mod: Profession (the jobs a villager can hold; plain enum data).
package com.alex.test.village.villagers.core;

import java.util.Locale;

public enum Profession {
    NONE("Jobless"), CHILD("Child"), FARMER("Farmer"), LUMBERJACK("Lumberjack"), MINER("Miner"),
    BUILDER("Builder"), COOK("Cook"), BLACKSMITH("Blacksmith"), RANCHER("Rancher"), BUTCHER("Butcher"),
    TRADESMAN("Tradesman"), TEACHER("Teacher"), CLERIC("Cleric"), DRUID("Druid"), ENCHANTER("Enchanter"),
    BARD("Bard"), GUARD("Guard"), CAPTAIN("Captain"), ARCHER("Archer"), MAGE("Mage"), COURIER("Courier");

    private final String label;

    Profession(String label) { this.label = label; }

    public String displayName() { return label; }

    public String shownName() { return label; }

    /** Fights for the village: guards, captains, archers and mages. */
    public boolean isDefender() { return this == GUARD || this == CAPTAIN || this == ARCHER || this == MAGE; }

    /** Wears a guard's armour and sword: guards and captains. */
    public boolean isGuardLike() { return this == GUARD || this == CAPTAIN; }

    /** The constant with this name (any case), or null. */
    public static Profession byName(String name) {
        if (name == null) return null;
        try { return valueOf(name.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return null; }
    }
}
