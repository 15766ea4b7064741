// Stand-in for Minecraft: ItemLore (plain: the lines of text under an item's name).
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
    public ItemLore(List<Component> lines) { this.lines = List.copyOf(lines); }
}
