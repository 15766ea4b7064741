// Stand-in for Menu Expander API: NameStyleSource (what the Customise panel reads and writes about a village's name style).
package net.zentetra.menuexpander.api;

import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public interface NameStyleSource {
    Style get(MinecraftServer server, UUID villageId);

    /** Applies the style; null on success, else the reason shown to the player. */
    Component set(ServerPlayer player, UUID villageId, Style style);

    Extras extras(ServerPlayer player, UUID villageId);

    List<Place> places();

    List<Preset> presets();

    record Style(String preset, String custom, boolean useThe, String motto, int plainPlaces) { }

    record Extras(int bounties, int listings) { }

    record Place(String id, String label, String example) { }

    record Preset(String id, String pattern, boolean prefix) { }
}
