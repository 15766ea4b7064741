// Stand-in for Minecraft: DamageSource (plain: a type, the responsible entity and the direct one).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(DamageType type, Entity entity) { this(type, entity, entity); }

    public DamageSource(DamageType type) { this(type, null, null); }

    public DamageType type() { return type; }
    public boolean is(DamageType t) { return type.equals(t); }
    /** The responsible entity (the shooter of an arrow, say). */
    public Entity getEntity() { return causingEntity; }
    /** The entity that hit (the arrow itself, say). */
    public Entity getDirectEntity() { return directEntity; }
    @Override public String toString() { return "DamageSource (" + type.msgId() + ")"; }
}
