// Stand-in for Minecraft's built-in registries (host: Minecraft); the host registers into them.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Only air is registered here, unlike the game, which fills these with every vanilla entry.
 */
public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Blocks.AIR);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(null);

    static {
        Registry.register(BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", "air"), Blocks.AIR);
    }

    private BuiltInRegistries() {
    }
}
