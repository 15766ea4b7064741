// Stand-in for Minecraft: DamageTypes (the damage types the project and the stand-ins name).
package net.minecraft.world.damagesource;

/**
 * Holds DamageType values here; Minecraft's holds registry keys instead.
 */
public class DamageTypes {
    public static final DamageType GENERIC = new DamageType("generic");
    public static final DamageType IN_WALL = new DamageType("inWall");
    public static final DamageType MOB_ATTACK = new DamageType("mob");
    public static final DamageType PLAYER_ATTACK = new DamageType("player");
    public static final DamageType INDIRECT_MAGIC = new DamageType("indirectMagic");
    public static final DamageType EXPLOSION = new DamageType("explosion");
    public static final DamageType PLAYER_EXPLOSION = new DamageType("explosion.player");
    public static final DamageType ARROW = new DamageType("arrow");
}
