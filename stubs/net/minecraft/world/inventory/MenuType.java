// Stand-in for Minecraft: MenuType (plain: the kind of window a menu shows, by id).
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>("minecraft:generic_9x3");
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>("minecraft:generic_9x6");
    public static final MenuType<MerchantMenu> MERCHANT = new MenuType<>("minecraft:merchant");

    private final String id;

    public MenuType(String id) { this.id = id; }

    @Override public String toString() { return id; }
}
