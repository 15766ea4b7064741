// Stand-in for Menu Expander: ScreenMenu, the container menu each of its screens is shown in (entries = named items with lore,
// a click action per slot, a set action for the screen's values).
package net.zentetra.menuexpander;

import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ScreenMenu extends AbstractContainerMenu {
    /** What a click on an entry does; button 0 is a left click, 1 a right click. */
    public interface Click { void run(ServerPlayer player, int button); }

    /** What `set ID VALUE` does on this screen. */
    public interface Setter { void set(ServerPlayer player, String id, String value); }

    /** One slot of the screen: the item it shows (name and lore) and its click, or null for none. */
    public record Entry(ItemStack icon, Click click) { }

    private final String title;
    private final Supplier<List<Entry>> content;
    private final Setter setter;
    private final SimpleContainer shown;
    private List<Entry> entries;

    private ScreenMenu(int id, String title, Supplier<List<Entry>> content, Setter setter, List<Entry> entries) {
        super(null, id);
        this.title = title;
        this.content = content;
        this.setter = setter;
        this.shown = new SimpleContainer(Math.max(1, (entries.size() + 8) / 9) * 9);
        for (int i = 0; i < shown.getContainerSize(); i++)
            addSlot(new Slot(shown, i, 0, 0) {
                @Override public boolean mayPickup(Player player) { return false; }
                @Override public boolean mayPlace(ItemStack stack) { return false; }
            });
        fill(entries);
    }

    /** Opens the screen for the player: its content is built now and again after each click or set. */
    public static void open(ServerPlayer player, String title, Supplier<List<Entry>> content, Setter setter) {
        List<Entry> entries = content.get();
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> new ScreenMenu(id, title, content, setter, entries),
                Component.literal(title)));
    }

    private void fill(List<Entry> entries) {
        this.entries = entries;
        for (int i = 0; i < shown.getContainerSize(); i++) shown.setItem(i, i < entries.size() ? entries.get(i).icon() : ItemStack.EMPTY);
    }

    /** Builds the content again; a screen that has grown past its slots opens anew. */
    private void refresh(ServerPlayer player) {
        if (player.containerMenu != this) return;
        List<Entry> now = content.get();
        if (now.size() > shown.getContainerSize()) open(player, title, content, setter);
        else fill(now);
    }

    /** A click runs the entry's action, then the screen shows what it changed; items never move. */
    @Override
    public void clicked(int slot, int button, ClickType type, Player player) {
        if (!(player instanceof ServerPlayer sp) || slot < 0 || slot >= entries.size() || entries.get(slot).click() == null) return;
        entries.get(slot).click().run(sp, button);
        refresh(sp);
    }

    /** `set ID VALUE` on this screen. */
    public void set(ServerPlayer player, String id, String value) {
        if (setter == null) player.displayClientMessage(Component.literal("Nothing on this screen is set by a value."), true);
        else setter.set(player, id, value);
        refresh(player);
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override public boolean stillValid(Player player) { return true; }
}
