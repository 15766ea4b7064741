// Stand-in for NeoForge: IConfigScreenFactory, makes a mod's config screen (no screen type here: Object).
package net.neoforged.neoforge.client.gui;

import net.neoforged.fml.ModContainer;

@FunctionalInterface
public interface IConfigScreenFactory {
    Object createScreen(ModContainer container, Object modListScreen);
}
