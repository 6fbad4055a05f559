// Stand-in for Minecraft's block (host: Minecraft): solid, without collision, or holding a fluid.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    public final VoxelShape shape;
    public final FluidState fluid;
    private final BlockState defaultState;

    /** Each property starts at its first value. */
    public Block(boolean collides, boolean holdsFluid, EnumProperty<?>... properties) {
        shape = new VoxelShape(!collides);
        fluid = new FluidState(!holdsFluid);
        Map<EnumProperty<?>, Object> values = new HashMap<>();
        for (EnumProperty<?> p : properties) {
            values.put(p, p.type().getEnumConstants()[0]);
        }
        defaultState = new BlockState(this, values);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
