// Stand-in for Modular Machinery Reborn's controller block entity (host: MMR); no machine logic.
package io.ticticboom.mods.mm.controller.machine.register;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MachineControllerBlockEntity extends BlockEntity {
    public MachineControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
