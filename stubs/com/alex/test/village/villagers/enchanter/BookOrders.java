// Stand-in for the host villages mod: BookOrders (a village's standing orders for enchanted books; plain list).
package com.alex.test.village.villagers.enchanter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookOrders {
    /** One order: the enchantment's id, its level and how many books. */
    public record Order(String enchantment, int level, int count) {}

    private final List<Order> orders = new ArrayList<>();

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
