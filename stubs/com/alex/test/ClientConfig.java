// Stand-in for the host villages mod: ClientConfig, the host's client options (plain fields).
package com.alex.test;

public class ClientConfig {
    private static boolean tips = true;

    /** Whether the host shows its join tips. */
    public static boolean showTips() { return tips; }
}
