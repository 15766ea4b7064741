// Stand-in for the host villages mod: ModPayloads, the packets between the host's screens and the server (plain: the town
// page's request for its land page's people is answered; the last reply per player is kept, and printed as the page
// shows it: "[to NAME] (land page) VILLAGE: PERSON (rank), ...").
package com.alex.test.network;

import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.claims.ClaimRank;
import com.alex.test.village.claims.LandView;
import com.alex.test.village.claims.VillageClaim;
import com.alex.test.village.claims.VillageClaims;
import com.alex.test.village.names.VillageNames;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class ModPayloads {
    /** A land page sent to a player. */
    public record LandPage(String name, LandView view, VillageClaims.PeopleReply reply) {}

    private static final Map<UUID, LandPage> SENT = new HashMap<>();

    /** The town page's screen asks for its land page's people: answered for the Mayor's village, with the claim's members
     *  and whether the player may change their ranks (the owner or an officer). */
    public static void askPeople(ServerPlayer player, MayorEntity mayor) {
        VillageManager village = mayor.resolveManager();
        if (village == null) return;
        VillageClaim c = village.claim();
        List<LandView.Person> members = new ArrayList<>();
        c.members().forEach((id, m) -> members.add(new LandView.Person(id, m.name(), m.rank())));
        ClaimRank rank = c.rankOf(player.getUUID());
        replyPeople(player, mayor, village, new VillageClaims.PeopleReply(List.copyOf(members),
                rank == ClaimRank.OWNER || rank == ClaimRank.OFFICER), VillageNames.plain(village, VillageNames.Form.TITLE));
    }

    /** Sends the mayor's land page, with the people list, to the player. */
    public static void replyPeople(ServerPlayer player, MayorEntity mayor, VillageManager village,
                                   VillageClaims.PeopleReply reply, String name) {
        LandView view = LandView.of(player.serverLevel(), village);
        SENT.put(player.getUUID(), new LandPage(name, view, reply));
        List<String> people = new ArrayList<>();
        for (LandView.Person p : view.people()) people.add(p.name() + " (" + p.rank().name().toLowerCase(Locale.ROOT) + ")");
        System.out.println("[to " + player.getGameProfile().getName() + "] (land page) " + name + ": " + String.join(", ", people));
    }
}
