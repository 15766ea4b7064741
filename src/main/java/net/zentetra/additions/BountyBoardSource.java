/*
 * Connects the village bounty system to Menu Expander's Bounty Board through its API. register()
 * installs one instance. view() and act() both resolve the village from the board's position, then
 * hand off to Bounties for the page contents or the action taken.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.zentetra.menuexpander.api.BountySource;
import net.zentetra.menuexpander.api.MenuExpanderApi;

/**
 * Zentetra: shows the village's bounties on Menu Expander's Bounty Board.
 */
final class BountyBoardSource implements BountySource {

    private BountyBoardSource() {}

    static void register() {
        MenuExpanderApi.bountySource(new BountyBoardSource());
        Log.info("Bounties: shown on Menu Expander's Bounty Board");
    }

    /**
     * The village a given board is in, or else the nearest village within the
     * configured news range.
     */
    private static VillageManager villageOf(ServerLevel level, BlockPos pos) {
        VillageManagerRegistry reg = VillageManagerRegistry.get(level.getServer());
        // The village the board stands in is preferred. Otherwise the nearest within NEWS_NEAR is
        // used, and a failed lookup gives null.
        VillageManager here = reg.findVillageAt(level, pos);
        if (here != null) return here;
        try {
            return reg.findNearestVillage(level, pos, Config.NEWS_NEAR.get());
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    @Override
    public BountySource.View view(ServerPlayer p, BlockPos board) {
        // Null when bounties are off or no village is found.
        if (!Bounties.on()) return null;
        VillageManager mgr = villageOf(p.serverLevel(), board);
        if (mgr == null) return null;
        // A village hostile to the player shows no bounties.
        if (Bounties.hostile(mgr, p))
            return new BountySource.View(Bounties.boardTitle(mgr), "", Bounties.hostileText(mgr), List.of());
        return Bounties.boardView(mgr, p);
    }

    @Override
    public String act(ServerPlayer p, BlockPos board, int id, String action) {
        // Only the village lookup happens here. The id and action are passed unchanged to
        // Bounties.boardAct.
        VillageManager mgr = villageOf(p.serverLevel(), board);
        if (mgr == null) return null;
        return Bounties.boardAct(mgr, p, id, action);
    }
}
