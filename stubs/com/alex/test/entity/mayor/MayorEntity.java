// Stand-in for the host villages mod: MayorEntity, the village's mayor (a host villager linked to the town hall, a link it
// saves with itself; a right-click opens the mayor's shop; his town page opens as a menu of no slots, which the client's
// screen draws).
package com.alex.test.entity.mayor;

import com.alex.test.entity.NpcEntity;
import com.alex.test.town.MayorShop;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerVillageLink;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class MayorEntity extends NpcEntity implements MenuProvider {
    /** The town page's kind of window. */
    public static final MenuType<AbstractContainerMenu> TOWN_PAGE = new MenuType<>("zentetra:town_page");

    private VillagerVillageLink townHallLink;

    public MayorEntity(EntityType<? extends MayorEntity> type, Level level) {
        super(type, level);
    }

    public VillagerVillageLink getTownHallLink() { return townHallLink; }
    public void setTownHallLink(VillagerVillageLink link) { this.townHallLink = link; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (townHallLink == null) return;
        CompoundTag link = new CompoundTag();
        link.putUUID("Village", townHallLink.villageId());
        if (townHallLink.dimension() != null) link.putString("Dimension", townHallLink.dimension().location().toString());
        if (townHallLink.bellPos() != null) link.putLong("Bell", townHallLink.bellPos().asLong());
        tag.put("TownHallLink", link);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (!tag.contains("TownHallLink")) return;
        CompoundTag link = tag.getCompound("TownHallLink");
        townHallLink = new VillagerVillageLink(link.getUUID("Village"),
                link.contains("Dimension") ? ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(link.getString("Dimension"))) : null,
                link.contains("Bell") ? BlockPos.of(link.getLong("Bell")) : null);
    }

    /** A right-click opens the shop of the mayor's village, while it is active. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        VillageManager village = resolveManager();
        if (village == null || !(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        MayorShop.open(sp, village);
        return InteractionResult.SUCCESS;
    }

    /** The linked village while it is active. */
    public VillageManager resolveManager() {
        if (townHallLink == null || !(level() instanceof ServerLevel sl)) return null;
        VillageManagerRegistry reg = VillageManagerRegistry.get(sl.getServer());
        return reg.isVillageInactive(townHallLink.villageId()) ? null : reg.get(townHallLink.villageId());
    }

    /** The linked village while it is paused. */
    public VillageManager resolvePausedVillage() {
        if (townHallLink == null || !(level() instanceof ServerLevel sl)) return null;
        VillageManagerRegistry reg = VillageManagerRegistry.get(sl.getServer());
        return reg.isVillageInactive(townHallLink.villageId()) ? reg.get(townHallLink.villageId()) : null;
    }

    /** The mayor's town page, opened as a menu: it holds no slots (the client's screen draws the page) and stays open while
     *  he lives. */
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new AbstractContainerMenu(TOWN_PAGE, id) {
            @Override public ItemStack quickMoveStack(Player p, int index) { return ItemStack.EMPTY; }
            @Override public boolean stillValid(Player p) { return isAlive(); }
        };
    }
}
