/*
 * Draws the blood effect on top of the base controller visuals for formed controllers. Each render
 * call checks formation, fades by camera distance, then advances a per-controller FxState and
 * hands it to BloodMesh for drawing. The state map is shared by every renderer instance and keyed
 * by block entity. The bounding box and off-screen override keep the effect drawn while it hangs
 * below the controller.
 */
package dev.dorlalix.bloodfx;

import com.mojang.blaze3d.vertex.PoseStack;

import io.ticticboom.mods.mm.client.render.ControllerVisualsRenderer;
import io.ticticboom.mods.mm.controller.machine.register.ControllerState;
import io.ticticboom.mods.mm.controller.machine.register.MachineControllerBlockEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class BloodFactoryRenderer extends ControllerVisualsRenderer {

    /**
     * Weak keys let a collected block entity's state disappear; unformed or removed controllers,
     * and those whose state lacks the controller property, are also dropped explicitly.
     */
    private static final Map<MachineControllerBlockEntity, FxState> STATES = new WeakHashMap<>();

    // Fade the whole effect out between FADE_START and MAX_DIST; beyond MAX_DIST it is not drawn.
    static final double MAX_DIST = 96.0;
    static final double FADE_START = 80.0;

    @Override
    public void render(MachineControllerBlockEntity be, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        super.render(be, partialTick, pose, buffers, light, overlay);

        Level level = be.getLevel();
        if (level == null) return;
        BlockState bs = be.getBlockState();
        if (!bs.hasProperty(ControllerState.PROPERTY)) {
            STATES.remove(be);
            return;
        }
        ControllerState cs = bs.getValue(ControllerState.PROPERTY);
        if (cs == ControllerState.UNFORMED || be.isRemoved()) {
            // Dropping the state means a reformed controller starts from a new FxState.
            STATES.remove(be);
            return;
        }

        BlockPos pos = be.getBlockPos();

        // Distance-based fade: far effects are nearly invisible anyway.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double dx = cam.x - (pos.getX() + 0.5);
        double dy = cam.y - (pos.getY() - 13.0);   // effect centroid lies 13 blocks below the controller
        double dz = cam.z - (pos.getZ() + 0.5);
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz); // camera -> effect centroid
        if (dist > MAX_DIST) return;
        // Full opacity up to FADE_START, linear fade to zero at MAX_DIST: at dist 88, (96 - 88) /
        // 16 = 0.5; at 70 the ratio is 1.625 and clamps to 1.
        float fade = (float) Math.min(1.0, (MAX_DIST - dist) / (MAX_DIST - FADE_START));

        FxState s = STATES.computeIfAbsent(be, k -> new FxState(pos));
        // Game time counts 20 ticks per second, so t is seconds, with partialTick smoothing
        // between ticks.
        double t = (level.getGameTime() + (double) partialTick) / 20.0;
        s.update(level, pos, cs == ControllerState.WORKING, t);
        // Nothing is drawn until the update leaves the state valid.
        if (!s.valid()) return;

        BloodMesh.draw(s, level, pos, t, pose, buffers, fade, dist);
    }

    // The effect reaches far outside the controller block, so never cull it by the block's own visibility.
    @Override
    public boolean shouldRenderOffScreen(MachineControllerBlockEntity be) {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(MachineControllerBlockEntity be) {
        AABB base = super.getRenderBoundingBox(be);
        BlockPos p = be.getBlockPos();
        // Effect extends mostly below this block, up to one block above it.
        AABB fx = new AABB(p.getX() - 3, p.getY() - 20, p.getZ() - 3,
                p.getX() + 4, p.getY() + 1, p.getZ() + 4);
        // An infinite base box already covers everything; otherwise it is widened to the effect
        // box, e.g. for a controller at y = 64 it spans at least y 44 to 65.
        return base == AABB.INFINITE ? base : base.minmax(fx);
    }
}
