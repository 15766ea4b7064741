// Stand-in for Menu Expander API: BountySource (what the Bounty Board screen asks for and sends back).
package net.zentetra.menuexpander.api;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public interface BountySource {
    /** The board as the player at this board sees it, or null for no board. */
    View view(ServerPlayer player, BlockPos board);

    /** Carries out an action on bounty `id`; the reply shown to the player, or null. */
    String act(ServerPlayer player, BlockPos board, int id, String action);

    record View(String title, String standing, String note, List<Note> notes, Standing bar, int taken, int max) {
        public View(String title, String standing, String note, List<Note> notes) {
            this(title, standing, note, notes, Standing.NONE, -1, -1);
        }
    }

    record Note(int id, String kind, String text, String why, String reward, int state, boolean urgent,
                String progress, Details details) {
        public Note(int id, String kind, String text, String why, String reward, int state, boolean urgent,
                    String progress) {
            this(id, kind, text, why, reward, state, urgent, progress, null);
        }
    }

    record Details(int group, boolean members, String icon, int got, int need, int emeralds, String rewardItem,
                   int rewardCount, int standingGain, String ends, String where, String taker, String action,
                   String actionLabel) {
        public Details(int group, boolean members, String icon, int got, int need, int emeralds, String rewardItem,
                       int rewardCount, int standingGain, String ends, String where, String taker) {
            this(group, members, icon, got, need, emeralds, rewardItem, rewardCount, standingGain, ends, where, taker,
                    "", "");
        }
    }

    /** The standing bar: level name, points, where this level starts, where the next starts (-1: none) and its name. */
    record Standing(String name, int points, int start, int next, String nextName) {
        public static final Standing NONE = new Standing("", 0, 0, -1, "");
    }
}
