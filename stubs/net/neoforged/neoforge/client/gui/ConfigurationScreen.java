// Stand-in for NeoForge: ConfigurationScreen, the built-in editor for a mod's configs (holds what it edits).
package net.neoforged.neoforge.client.gui;

import net.neoforged.fml.ModContainer;

public class ConfigurationScreen {
    public final ModContainer mod;
    public final Object parent;

    public ConfigurationScreen(ModContainer mod, Object parent) {
        this.mod = mod;
        this.parent = parent;
    }
}
