// Stand-in for the host villages mod: BookOrders (a village's standing orders for enchanted books, made on the
// Enchanter's page; plain list, kept per server and village).
package com.alex.test.village.villagers.enchanter;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.villagers.core.Profession;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class BookOrders {
    /** One order: the enchantment's id, its level and how many books. */
    public record Order(String enchantment, int level, int count) {}

    private static final Map<MinecraftServer, Map<UUID, BookOrders>> BY_SERVER = new WeakHashMap<>();
    private final List<Order> orders = new ArrayList<>();

    /** The village's book orders. */
    public static BookOrders of(MinecraftServer server, UUID village) {
        return BY_SERVER.computeIfAbsent(server, s -> new HashMap<>()).computeIfAbsent(village, v -> new BookOrders());
    }

    /** The Enchanter's page, as a player orders books there: the order is added, if the village has an Enchanter and the
     *  page has room. Answers what the page then says. */
    public static String page(ServerPlayer player, VillageManager mgr, String enchantment, int level, int count) {
        boolean enchanter = false;
        for (VillagerModel m : mgr.getVillagers())
            enchanter |= m.puppet() != null && m.puppet().isAlive() && m.puppet().getProfession() == Profession.ENCHANTER;
        if (!enchanter) return mgr.getName() + " has no Enchanter to order books from.";
        BookOrders book = of(player.getServer(), mgr.getVillageId());
        if (!book.add(new Order(enchantment, level, count))) return "The Enchanter's page is full (" + book.orders.size() + " orders).";
        return "Book orders: " + book.orders.size() + " (" + count + " x " + enchantment + " " + level + " added).";
    }

    /** Adds an order; false once the rows are full (8). */
    public boolean add(Order order) {
        int rows = 8;
        if (orders.size() >= rows) return false;
        orders.add(order);
        return true;
    }

    public void remove(Order order) { orders.remove(order); }

    public List<Order> orders() { return Collections.unmodifiableList(orders); }
}
