// Stand-in for Modular Machinery Reborn's controller state (host: MMR).
package io.ticticboom.mods.mm.controller.machine.register;

import net.minecraft.world.level.block.state.properties.EnumProperty;

public enum ControllerState {
    UNFORMED, IDLE, WORKING;

    public static final EnumProperty<ControllerState> PROPERTY = EnumProperty.create("state", ControllerState.class);
}
