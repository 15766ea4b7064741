/*
 * Registers NeoForge's generic ConfigurationScreen as this mod container's config screen factory,
 * so the mod's settings open in the built-in editor.
 */
package net.zentetra.additions.client;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public final class ClientSetup {

	public static void init(ModContainer container) {
		container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
	}

	private ClientSetup() {}
}
