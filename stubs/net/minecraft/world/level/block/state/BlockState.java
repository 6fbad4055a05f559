// Stand-in for Minecraft's block state (host: Minecraft): a block and its property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<EnumProperty<?>, Object> values;

    public BlockState(Block block, Map<EnumProperty<?>, Object> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return block.shape;
    }

    public FluidState getFluidState() {
        return block.fluid;
    }

    public boolean hasProperty(EnumProperty<?> property) {
        return values.containsKey(property);
    }

    /**
     * A missing property gives null here, while the game throws.
     */
    public <T extends Enum<T>> T getValue(EnumProperty<T> property) {
        return property.type().cast(values.get(property));
    }

    /**
     * Returns a fresh instance on each call, while the game reuses shared states, so == can
     * differ.
     */
    public <T extends Enum<T>> BlockState setValue(EnumProperty<T> property, T value) {
        Map<EnumProperty<?>, Object> copy = new HashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }
}
