// Stand-in for the host villages mod: NpcEntity, a host villager (plain: state held in fields and its brain data, where
// its given name (given once when it enters a level) and its brain's skills are kept; its AI is the village's brain tick;
// hurt by a monster, it reports it to its village; a right-click opens the villager screen, as Menu Expander shows it).
package com.alex.test.entity;

import com.alex.test.animation.HurryGait;
import com.alex.test.animation.VillagerAnimationState;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerVillageLink;
import com.alex.test.village.names.VillagerNameBook;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.core.ProfessionSkill;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Npc;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.zentetra.menuexpander.Screens;

public class NpcEntity extends PathfinderMob implements Npc {
    /** What a druid is casting at the moment. */
    public enum DruidCast { NONE, GROW, MINE, HEAL }

    private UUID npcId = getUUID();   // a new villager's id is its entity's UUID
    private Profession profession = Profession.NONE;
    private final InventoryManager inventory = new InventoryManager(27);
    private final CompoundTag brainData = new CompoundTag();
    private final List<ProfessionSkill> professionSkills = new ArrayList<>();
    private VillagerVillageLink villageLink;
    private VillagerAnimationState animation = VillagerAnimationState.IDLE;
    private HurryGait gait = HurryGait.WALK;
    private DruidCast druidCast = DruidCast.NONE;
    private String activityLabel = "";
    private boolean nameChecked;
    private boolean eating;
    private boolean sad;

    public NpcEntity(EntityType<? extends NpcEntity> type, Level level) {
        super(type, level);
    }

    public UUID getNpcId() { return npcId; }
    public void setNpcId(UUID id) { this.npcId = id; }

    public Profession getProfession() { return profession; }

    /** Changes the villager's job; leaving a guard-like job stows the armour. */
    public void setProfession(Profession target) {
        this.profession = target == null ? Profession.NONE : target;
        stowArmorUnlessGuard();
    }

    /** The job the villager liked best at school, kept in its brain data (FavouriteJob); null when none. */
    public Profession schoolFavouriteJob() { return Profession.byName(brainData.contains("FavouriteJob") ? brainData.getString("FavouriteJob") : null); }
    public void setSchoolFavouriteJob(Profession job) {
        if (job == null) brainData.remove("FavouriteJob");
        else brainData.putString("FavouriteJob", job.name());
    }

    public InventoryManager getInventory() { return inventory; }
    public CompoundTag getBrainData() { return brainData; }
    public List<ProfessionSkill> getProfessionSkills() { return professionSkills; }

    /** Sets the saved level of one job. */
    public void setProfessionSkillLevel(Profession job, int level) {
        professionSkills.removeIf(s -> s.profession() == job);
        professionSkills.add(new ProfessionSkill(job, level));
    }

    public VillagerVillageLink getVillageLink() { return villageLink; }
    public void setVillageLink(VillagerVillageLink link) { this.villageLink = link; }
    public boolean isVillageMember() { return villageLink != null; }

    /** The village this villager's link names, looked up in the level's registry. */
    public VillageManager resolveVillageManager(ServerLevel level) {
        if (villageLink == null || level == null) return null;
        return VillageManagerRegistry.get(level.getServer()).get(villageLink.villageId());
    }

    /** In a level (new, loaded, or put back): the village its link names takes it back, and it gets its given name. */
    @Override
    public void onAddedToLevel() {
        VillageManager village = level() instanceof ServerLevel sl ? resolveVillageManager(sl) : null;
        if (village != null) village.registerVillager(this);
        ensureGivenName();
    }

    /** Hurt as the game hurts it; hurt by a monster, it reports the monster to its village with the damage (a villager
     *  who doesn't fight sounds the alarm; a defender, fighting, doesn't). */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!super.hurt(source, amount)) return false;
        VillageManager village = level() instanceof ServerLevel sl ? resolveVillageManager(sl) : null;
        if (village != null && source.getEntity() instanceof Enemy && source.getEntity() instanceof LivingEntity m)
            GuardAlertSystem.reportThreat(village, (ServerLevel) level(), this, m, profession.isDefender(), true);
        return true;
    }

    /** Dies as the game does; once dead, its village forgets it (its record and bed go). */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        VillageManager village = isRemoved() && level() instanceof ServerLevel sl ? resolveVillageManager(sl) : null;
        if (village != null) village.removeVillager(npcId);
    }

    public VillagerAnimationState getAnimation() { return animation; }
    public void setAnimation(VillagerAnimationState state) { this.animation = state; }

    public void hurry(HurryGait gait) { this.gait = gait; }

    public DruidCast getDruidCast() { return druidCast; }
    public void setDruidCast(DruidCast cast) { this.druidCast = cast; }

    /** The villager's given name, kept in its brain data (GivenName); null when it has none. */
    public String givenName() { return brainData.contains("GivenName") ? brainData.getString("GivenName") : null; }
    public void setGivenName(String name) {
        if (name == null) brainData.remove("GivenName");
        else brainData.putString("GivenName", name);
    }

    /** The villager goes by its given name, once it has one. */
    @Override
    public Component getName() { return givenName() != null ? Component.literal(givenName()) : super.getName(); }

    /** The host's names for new villagers, in turn; past the end they come round again with a number. */
    private static final String[] NAMES = {"Nora", "Otto", "Pia", "Quinn", "Rosa", "Sven", "Tilda", "Ugo", "Vera", "Wim"};

    /** Gives a villager with no name one, once: the name suggested in its brain data (SuggestedName) if any, else the
     *  first of the host's names that no villager of the server holds; the name book keeps it. */
    public void ensureGivenName() {
        if (nameChecked) return;
        nameChecked = true;
        if (givenName() != null) return;
        VillagerNameBook book = level() instanceof ServerLevel sl ? VillagerNameBook.get(sl.getServer()) : null;
        String name = brainData.getString("SuggestedName");
        for (int i = 0; name.isBlank(); i++) {
            String next = NAMES[i % NAMES.length] + (i < NAMES.length ? "" : " " + (i / NAMES.length + 1));
            if (book == null || !book.isTaken(next)) name = next;
        }
        if (book != null) book.claim(name, npcId);
        setGivenName(name);
    }

    public void suggestName(Component name) {
        brainData.putString("SuggestedName", name == null ? "" : name.getString());
    }

    /** A name tag renames the villager; true when it was taken. */
    public boolean tryNameTag(Player player, InteractionHand hand) {
        ItemStack tag = player.getItemInHand(hand);
        if (tag.isEmpty() || tag.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME) == null) return false;
        setGivenName(tag.getHoverName().getString());
        tag.shrink(1);
        return true;
    }

    /** A right-click opens the villager screen. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!(player instanceof net.minecraft.server.level.ServerPlayer sp)) return InteractionResult.PASS;
        Screens.villager(sp, this);
        return InteractionResult.SUCCESS;
    }

    public String workStatus() { return activityLabel; }
    public void setActivityLabel(String label) { this.activityLabel = label == null ? "" : label; }

    public boolean isEating() { return eating; }
    public boolean isSad() { return sad; }

    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** Non-guards take their armour off and put it in their pack. */
    public void stowArmorUnlessGuard() {
        if (profession.isGuardLike()) return;
        for (EquipmentSlot s : ARMOR) {
            ItemStack worn = getItemBySlot(s);
            if (!worn.isEmpty() && inventory.addItem(worn.copy())) setItemSlot(s, ItemStack.EMPTY);
        }
    }

    /** Only guard-like villagers wear their armour down when hit: one point per piece. */
    protected void hurtArmor(DamageSource source, float amount) {
        if (!profession.isGuardLike() || amount <= 0) return;
        for (EquipmentSlot s : ARMOR) wear(s);
    }

    protected void hurtHelmet(DamageSource source, float amount) {
        if (!profession.isGuardLike() || amount <= 0) return;
        wear(EquipmentSlot.HEAD);
    }

    private void wear(EquipmentSlot s) {
        ItemStack worn = getItemBySlot(s);
        if (worn.isDamageableItem()) worn.setDamageValue(worn.getDamageValue() + 1);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putUUID("NpcId", npcId);
        tag.putString("Profession", profession.name());
        VillageManager village = level() instanceof ServerLevel sl ? resolveVillageManager(sl) : null;
        VillagerModel model = village == null ? null : village.getModel(npcId);
        if (model != null) model.brain().saveTo(brainData);   // the brain's part of the villager's data
        tag.put("BrainData", brainData.copy());
        if (villageLink != null) {
            CompoundTag link = new CompoundTag();
            link.putUUID("Village", villageLink.villageId());
            if (villageLink.dimension() != null) link.putString("Dimension", villageLink.dimension().location().toString());
            if (villageLink.bellPos() != null) link.putLong("Bell", villageLink.bellPos().asLong());
            tag.put("VillageLink", link);
        }
        ListTag items = new ListTag();
        for (int i = 0; i < inventory.size(); i++) {
            ItemStack s = inventory.getSlot(i);
            if (s.isEmpty()) continue;
            CompoundTag t = new CompoundTag();
            t.putInt("Slot", i);
            t.put("Item", s.save(level().registryAccess()));
            items.add(t);
        }
        tag.put("Pack", items);
        ListTag skills = new ListTag();
        for (ProfessionSkill s : professionSkills) {
            CompoundTag t = new CompoundTag();
            t.putString("Job", s.profession().name());
            t.putInt("Level", s.level());
            skills.add(t);
        }
        tag.put("Skills", skills);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("NpcId")) npcId = tag.getUUID("NpcId");
        Profession p = Profession.byName(tag.getString("Profession"));
        profession = p == null ? Profession.NONE : p;
        CompoundTag data = tag.getCompound("BrainData");
        for (String k : data.getAllKeys()) brainData.put(k, data.get(k).copy());
        if (tag.contains("VillageLink")) {
            CompoundTag link = tag.getCompound("VillageLink");
            villageLink = new VillagerVillageLink(link.getUUID("Village"),
                    link.contains("Dimension") ? ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(link.getString("Dimension"))) : null,
                    link.contains("Bell") ? BlockPos.of(link.getLong("Bell")) : null);
        }
        for (Tag t : tag.getList("Pack", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            int slot = c.getInt("Slot");
            if (slot >= 0 && slot < inventory.size())
                inventory.setSlot(slot, ItemStack.parseOptional(level().registryAccess(), c.getCompound("Item")));
        }
        professionSkills.clear();
        for (Tag t : tag.getList("Skills", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            Profession job = Profession.byName(c.getString("Job"));
            if (job != null) professionSkills.add(new ProfessionSkill(job, c.getInt("Level")));
        }
    }
}
