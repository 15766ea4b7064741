// Stand-in for Minecraft: EntityType (plain: an id, a factory and a size; the types made so far are kept by id).
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagTable;
import net.minecraft.util.EnglishName;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.horse.Mule;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    private static final Map<String, EntityType<?>> BY_ID = new LinkedHashMap<>();

    public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player", null, 0.6f, 1.8f);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("minecraft:item", ItemEntity::new, 0.25f, 0.25f);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = new EntityType<>("minecraft:experience_orb", ExperienceOrb::new, 0.5f, 0.5f);
    public static final EntityType<ItemFrame> ITEM_FRAME = new EntityType<>("minecraft:item_frame", ItemFrame::new, 0.5f, 0.5f);
    public static final EntityType<Arrow> ARROW = new EntityType<>("minecraft:arrow", Arrow::new, 0.5f, 0.5f);
    public static final EntityType<Villager> VILLAGER = new EntityType<>("minecraft:villager", Villager::new, 0.6f, 1.95f);
    public static final EntityType<WanderingTrader> WANDERING_TRADER = new EntityType<>("minecraft:wandering_trader", WanderingTrader::new, 0.6f, 1.95f);
    public static final EntityType<IronGolem> IRON_GOLEM = new EntityType<>("minecraft:iron_golem", IronGolem::new, 1.4f, 2.7f);
    public static final EntityType<Cat> CAT = new EntityType<>("minecraft:cat", Cat::new, 0.6f, 0.7f);
    public static final EntityType<Cow> COW = new EntityType<>("minecraft:cow", Cow::new, 0.9f, 1.4f);
    public static final EntityType<Sheep> SHEEP = new EntityType<>("minecraft:sheep", Sheep::new, 0.9f, 1.3f);
    public static final EntityType<Pig> PIG = new EntityType<>("minecraft:pig", Pig::new, 0.9f, 0.9f);
    public static final EntityType<Chicken> CHICKEN = new EntityType<>("minecraft:chicken", Chicken::new, 0.4f, 0.7f);
    public static final EntityType<Mule> MULE = new EntityType<>("minecraft:mule", Mule::new, 1.4f, 1.6f);
    public static final EntityType<Zombie> ZOMBIE = new EntityType<>("minecraft:zombie", Zombie::new, 0.6f, 1.95f);
    public static final EntityType<ZombieVillager> ZOMBIE_VILLAGER = new EntityType<>("minecraft:zombie_villager", ZombieVillager::new, 0.6f, 1.95f);
    public static final EntityType<Skeleton> SKELETON = new EntityType<>("minecraft:skeleton", Skeleton::new, 0.6f, 1.99f);
    public static final EntityType<Creeper> CREEPER = new EntityType<>("minecraft:creeper", Creeper::new, 0.6f, 1.7f);
    public static final EntityType<Slime> SLIME = new EntityType<>("minecraft:slime", Slime::new, 0.52f, 0.52f);
    public static final EntityType<Vex> VEX = new EntityType<>("minecraft:vex", Vex::new, 0.4f, 0.8f);
    public static final EntityType<Pillager> PILLAGER = new EntityType<>("minecraft:pillager", Pillager::new, 0.6f, 1.95f);

    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final String id;
    private final EntityFactory<T> factory;
    private final float width, height;

    /** A type with its id ("namespace:path"), the factory that makes its entities (null: none) and its size. */
    public EntityType(String id, EntityFactory<T> factory, float width, float height) {
        this.id = id.contains(":") ? id : "minecraft:" + id;
        this.factory = factory;
        this.width = width;
        this.height = height;
        BY_ID.put(this.id, this);
    }

    public String getId() { return id; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }

    /** The id's path: "minecraft:iron_golem" gives "iron_golem". */
    public String toShortString() { return id.substring(id.indexOf(':') + 1); }

    /** Whether the entity-type tag holds this type. */
    public boolean is(TagKey<EntityType<?>> tag) {
        return TagTable.members(tag.registry().location(), tag.location()).contains(getKey(this));
    }

    /** The box an entity of this type takes when standing at (x, y, z). */
    public AABB getSpawnAABB(double x, double y, double z) {
        double w = width / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + height, z + w);
    }

    /** The readable name made from the id's path: "wandering_trader" reads "Wandering Trader". */
    public Component getDescription() { return Component.literal(EnglishName.of(id)); }

    /** A new entity of this type in the level (not added to it), or null when the type has no factory. */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    /** A new entity standing on the block position (one block up when asked), run through init; not added to the level. */
    public T create(ServerLevel level, Consumer<T> init, BlockPos pos, MobSpawnType reason,
                    boolean shouldOffsetY, boolean shouldOffsetYMore) {
        T e = create(level);
        if (e == null) return null;
        e.moveTo(pos.getX() + 0.5, pos.getY() + (shouldOffsetY ? 1 : 0), pos.getZ() + 0.5, 0f, 0f);
        if (init != null) init.accept(e);
        return e;
    }

    public static ResourceLocation getKey(EntityType<?> type) { return ResourceLocation.parse(type.id); }

    public static Optional<EntityType<?>> byString(String id) {
        return Optional.ofNullable(BY_ID.get(id.contains(":") ? id : "minecraft:" + id));
    }

    /** The entity saved in the tag (its "id" picks the type), loaded but not added to the level. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return byString(tag.getString("id")).map(t -> t.create(level)).map(e -> {
            e.load(tag);
            return e;
        });
    }

    /** As create, with the saved passengers riding it; each entity goes through the function. */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> fn) {
        Entity e = create(tag, level).map(fn).orElse(null);
        if (e == null) return null;
        var riders = tag.getList("Passengers", 10);
        for (int i = 0; i < riders.size(); i++) {
            Entity r = loadEntityRecursive(riders.getCompound(i), level, fn);
            if (r != null) r.startRiding(e, true);
        }
        return e;
    }

    /** The entity as T when it is of exactly this type, else null. */
    @Override
    @SuppressWarnings("unchecked")
    public T tryCast(Entity entity) { return entity != null && entity.getType() == this ? (T) entity : null; }

    @Override public Class<? extends Entity> getBaseClass() { return Entity.class; }

    @Override public String toString() { return id; }
}
