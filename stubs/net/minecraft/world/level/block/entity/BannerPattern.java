// Stand-in for Minecraft: BannerPattern (a pattern drawn on a banner, by asset id).
package net.minecraft.world.level.block.entity;

import net.minecraft.resources.ResourceLocation;

public record BannerPattern(ResourceLocation assetId, String translationKey) {
}
