/*
 * Tests FxState and BloodMesh directly, without the renderer or game loop: update is called with
 * explicit times in seconds, and the fields it changes are read back. Each test gets its own Level
 * and an FxState anchored at the controller position, and run steps time in 0.05 s, one tick at 20
 * per second.
 */
package dev.dorlalix.bloodfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorlalix.bloodfx.example.BloodFactoryExample;

import io.ticticboom.mods.mm.controller.machine.register.ControllerState;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The rules the effect rests on, straight on FxState and BloodMesh. */
class RulesTest {
    static final BlockPos P = BloodFactoryExample.CONTROLLER_POS;
    final Level level = new Level();
    final FxState s = new FxState(P);

    /** Steps of 0.05 s from t0 to t1. */
    void run(boolean working, double t0, double t1) {
        // The 1e-9 keeps float error from dropping the last step: run(true, 10, 12.3) updates at
        // 10.05 through 12.3, 46 times.
        for (int k = 1; t0 + k * 0.05 <= t1 + 1e-9; k++) {
            s.update(level, P, working, t0 + k * 0.05);
        }
    }

    @Test
    void theEnvelopeEasesUpIn2point4sHolds1point25sAfterWorkAndFallsIn3point6s() {
        // The first update, not working, leaves w at 0.
        s.update(level, P, false, 10);
        assertEquals(0, s.w);
        run(true, 10, 12.3);
        // 2.3 s of work is short of the 2.4 s ease.
        assertTrue(s.w < 1);
        run(true, 12.3, 12.45);
        // At 12.45, 2.45 s in, w has reached 1.
        assertEquals(1, s.w);
        run(false, 12.45, 13.65);
        // Work stopped at 12.45, and 1.2 s later w still holds.
        assertEquals(1, s.w);
        run(false, 13.65, 17.2);
        // The fall starts 1.25 s after work, at 13.7; by 17.2 only 3.5 of its 3.6 s have passed.
        assertTrue(s.w > 0);
        run(false, 17.2, 17.35);
        // By 17.35, 3.65 s into the fall, w is 0.
        assertEquals(0, s.w);
    }

    @Test
    void aDropReachingThePoolRaisesItAndAddsARipple() {
        BloodFactoryExample.register();
        BloodFactoryExample.build(level, ControllerState.IDLE);
        s.update(level, P, false, 10);
        FxState.Column c = s.cols[0];
        double before = c.pool;
        // A drop placed at the port top at the column's drip point, so the next update lands it in
        // the pool.
        s.drops.add(new FxState.Drop(10, c.dripX(), FxState.PORT_TOP, c.dripZ(), 0, 0, 0, 0.04, c));
        s.update(level, P, false, 10.05);
        assertTrue(s.drops.isEmpty());
        assertTrue(c.pool > before + 0.1);
        assertEquals(1, s.ripples.size());
    }

    @Test
    void aJumpOfMoreThan2sResetsTheState() {
        s.update(level, P, true, 10);
        s.drops.add(new FxState.Drop(10, 0, -10, 0, 0, 0, 0, 0.04, null));
        // 2.1 s after the last update, over the 2 s limit.
        s.update(level, P, false, 12.1);
        assertEquals(0, s.w);
        assertTrue(s.drops.isEmpty());
    }

    @Test
    void skippedHistoryBucketsAreRampedAndWAtReadsThePast() {
        s.update(level, P, false, 10);
        // Half a second later, ten ticks of history are filled in.
        s.update(level, P, true, 10.5);
        double now = s.ws();
        assertTrue(now > 0);
        // Halfway through the gap, the history reads about half the current value, within 10 %.
        assertEquals(now / 2, s.wAt(10.25), now * 0.1);
        // Before any history, wAt reads 0.
        assertEquals(0, s.wAt(9));
        assertEquals(now, s.wAt(10.5));
    }

    @Test
    void aRivuletOrStainShowsOnlyWhileItsCellsStandAndTheCellsInFrontArePassable() {
        BloodFactoryExample.register();
        BloodFactoryExample.build(level, ControllerState.IDLE);
        s.update(level, P, false, 10);
        FxState.Stain st = s.stains.get(0);
        // A rivulet on another column than the stain, so each one's cells can be changed on their
        // own.
        FxState.Rivulet r = s.rivulets.stream().filter(x -> x.col != st.col).findFirst().orElseThrow();
        // y -7 lies in the pillar, which runs from -9 to -6.
        BlockPos rivuletCell = P.offset(r.cellX, -7, r.cellZ);
        BlockPos rivuletFront = P.offset(r.cellX + r.nx, -9, r.cellZ + r.nz);
        // The 0.001 puts a stain exactly on a block top into the block below: y -6.0 gives the
        // cell at -7.
        BlockPos stainCell = P.offset(st.cellX, (int) Math.floor(st.y - 0.001), st.cellZ);
        BlockPos stainFront = stainCell.offset(st.nx, 0, st.nz);
        // Frames are 1.1 s apart, under the 2 s jump that resets the state.
        assertEquals(List.of(true, true), shown(r, st, 10));
        level.setBlock(rivuletFront, BloodFactoryExample.PILLAR.defaultBlockState());
        level.setBlock(stainFront, BloodFactoryExample.PILLAR.defaultBlockState());
        assertEquals(List.of(false, false), shown(r, st, 11.1));
        level.setBlock(rivuletFront, Blocks.AIR.defaultBlockState());
        level.setBlock(stainFront, Blocks.AIR.defaultBlockState());
        level.setBlock(rivuletCell, Blocks.AIR.defaultBlockState());
        level.setBlock(stainCell, Blocks.AIR.defaultBlockState());
        // With the cells themselves gone, neither shows even though their fronts are clear again.
        assertEquals(List.of(false, false), shown(r, st, 12.2));
        level.setBlock(rivuletCell, BloodFactoryExample.PILLAR.defaultBlockState());
        level.setBlock(stainCell, BloodFactoryExample.PILLAR.defaultBlockState());
        // Restoring the cells brings both back.
        assertEquals(List.of(true, true), shown(r, st, 13.3));
    }

    /** Whether the rivulet's face and the stain's face carry pixels in the frame drawn at t. */
    List<Boolean> shown(FxState.Rivulet r, FxState.Stain st, double t) {
        s.update(level, P, false, t);
        BloodFactoryExample.Buffers buffers = new BloodFactoryExample.Buffers();
        BloodMesh.draw(s, level, P, t, new PoseStack(), buffers, 1, 20);
        List<float[]> white = buffers.byType.get(JobsTest.WHITE).vertices;
        return List.of(JobsTest.face(white, r.cellX, r.cellZ, r.nx, r.nz).getCount() > 0,
                JobsTest.face(white, st.cellX, st.cellZ, st.nx, st.nz).getCount() > 0);
    }

    @Test
    void quadReversesAQuadWhoseWindingDisagreesWithItsNormal() {
        // The square is given in x-z order (0,0) (1,0) (1,1) (0,1); facing up it comes out
        // reversed, facing down as given.
        assertEquals(List.of(0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f), corners(1));
        assertEquals(List.of(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f), corners(-1));
    }

    /** The x and z of the corners that quad emits for the square (0,0) (1,0) (1,1) (0,1) facing up or down. */
    static List<Float> corners(double ny) {
        BloodFactoryExample.Counter out = new BloodFactoryExample.Counter();
        BloodMesh.quad(out, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, ny, 0, true);
        return out.vertices.stream().flatMap(v -> List.of(v[0], v[2]).stream()).toList();
    }
}
