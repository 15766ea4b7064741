// Stand-in for the host villages mod: ModPayloads, the packets sent to players (plain: the last reply per player is kept).
package com.alex.test.network;

import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.claims.LandView;
import com.alex.test.village.claims.VillageClaims;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class ModPayloads {
    /** A land page sent to a player. */
    public record LandPage(String name, LandView view, VillageClaims.PeopleReply reply) {}

    private static final Map<UUID, LandPage> SENT = new HashMap<>();

    /** Sends the mayor's land page, with the people list, to the player. */
    public static void replyPeople(ServerPlayer player, MayorEntity mayor, VillageManager village,
                                   VillageClaims.PeopleReply reply, String name) {
        LandView view = LandView.of(player.serverLevel(), village);
        SENT.put(player.getUUID(), new LandPage(name, view, reply));
    }
}
