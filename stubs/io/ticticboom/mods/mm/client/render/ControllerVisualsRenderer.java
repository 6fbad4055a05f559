// Stand-in for Modular Machinery Reborn's controller renderer (host: MMR); its own drawing is not rebuilt.
package io.ticticboom.mods.mm.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.ticticboom.mods.mm.controller.machine.register.MachineControllerBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

public class ControllerVisualsRenderer implements BlockEntityRenderer<MachineControllerBlockEntity> {

    @Override
    public void render(MachineControllerBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
    }
}
