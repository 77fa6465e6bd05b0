/*
 * Holds app-wide constants: server endpoints read from system properties with built-in fallbacks,
 * and a fixed menu of three entries built once when the class loads. Each entry is stored both in
 * ITEMS, in the order Sell, Transactions, Refund, and in ITEM_MAP keyed by its MenuType. Both
 * collections hold the same objects.
 */
package com.zenrazo.coinpippos.data;

import com.zenrazo.coinpippos.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Global dictionary
 */
public class DummyContent {

    /**
     * Server API (system property "ServerAPI").
     */
    public static final String ServerAPI = System.getProperty("ServerAPI", "https://back-office.pos-vendor.example/");

    /**
     * Server websocket (system property "ServerWebSocket").
     */
    public static final String ServerWebSocket = System.getProperty("ServerWebSocket", "ws://api.pos-vendor.example:8181/Notification");

    /**
     * Enumeration of menu types
     */
    public enum MenuType {
        /**
         * NONE gets no menu item, so ITEM_MAP.get(NONE) returns null.
         */
        NONE,
        SELL,
        TRANSACTIONS,
        REFUND,
    }

    /**
     * App menu items
     */
    public static List<DummyItem> ITEMS = new ArrayList<>();

    /**
     * A map of App menu items, by ID.
     */
    public static Map<MenuType, DummyItem> ITEM_MAP = new HashMap<>();

    static {
        // Add the menu items.
        addItem(new DummyItem(MenuType.SELL, "Sell", R.drawable.sell));
        addItem(new DummyItem(MenuType.TRANSACTIONS, "Transactions", R.drawable.transactions));
        addItem(new DummyItem(MenuType.REFUND, "Refund", R.drawable.refund));
    }

    /**
     * Keeps both collections in step. A second item with an existing id would replace the map
     * entry but still be added to the list.
     */
    private static void addItem(DummyItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    /**
     * One menu entry: its type, display label and drawable resource id.
     */
    public static class DummyItem {
        public MenuType id;
        public String content;
        public int icon;

        public DummyItem(MenuType type, String content, int icon) {
            this.id = type;
            this.content = content;
            this.icon = icon;
        }

        /**
         * Returns the label, so a list that renders items through toString shows it.
         */
        @Override
        public String toString() {
            return content;
        }
    }
}
