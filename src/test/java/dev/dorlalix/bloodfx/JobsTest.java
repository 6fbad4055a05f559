/*
 * Runs the mod through the example's host setup and checks what lands in each RenderType's buffer:
 * which types are used, vertex heights, counts per block column and the highest alpha. The
 * renderer is made once for the class, while each test gets its own Level and builds a formed
 * factory in it. The camera is put back 20 blocks away before every test, because one test moves
 * it.
 */
package dev.dorlalix.bloodfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorlalix.bloodfx.example.BloodFactoryExample;
import dev.dorlalix.bloodfx.example.BloodFactoryExample.Buffers;

import io.ticticboom.mods.mm.controller.machine.register.ControllerState;
import io.ticticboom.mods.mm.controller.machine.register.MachineControllerBlockEntity;

import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One test for each thing the mod does, on the example's host setup. */
class JobsTest {
    /**
     * Buffers are looked up by these, so they must equal the types the mod asks for.
     */
    static final RenderType FLOW = RenderType.entityTranslucentCull(BloodMesh.FLOW);
    static final RenderType WHITE = RenderType.entityTranslucent(BloodMesh.WHITE);
    static final RenderType POOL = RenderType.entityTranslucent(BloodMesh.POOL);
    static final BlockPos P = BloodFactoryExample.CONTROLLER_POS;

    /**
     * Shared by every test; made once in load.
     */
    static BlockEntityRenderer<MachineControllerBlockEntity> renderer;
    final Level level = new Level();

    @BeforeAll
    static void load() {
        // Registration comes first because the mod attaches its renderer only to types that accept
        // a registered controller block, as LoadTest shows.
        BloodFactoryExample.register();
        renderer = BloodFactoryExample.renderer(BloodFactoryExample.load());
    }

    @BeforeEach
    void camera() {
        // nothingIsDrawnBeyond96BlocksAndTheEffectFadesFrom80 leaves the camera elsewhere, so each
        // test starts from the same 20 blocks.
        BloodFactoryExample.placeCamera(20);
    }

    /** Every vertex drawn to the type over the given seconds. */
    static List<float[]> draw(MachineControllerBlockEntity be, double seconds, RenderType type) {
        Buffers buffers = new Buffers();
        // The cast truncates, so 0.05 s is one tick, a single frame.
        BloodFactoryExample.tick(renderer, be, (int) (seconds * 20), buffers);
        // An empty list when the mod never asked for that type's buffer.
        return buffers.byType.containsKey(type) ? buffers.byType.get(type).vertices : List.of();
    }

    /** Vertices in the column above block (x, z), relative to the controller. */
    static long inColumn(List<float[]> vertices, int x, int z) {
        // Flooring picks the block column: a vertex at x -0.3, z 0.7 lies over (-1, 0).
        return vertices.stream().filter(v -> Math.floor(v[0]) == x && Math.floor(v[2]) == z).count();
    }

    static int highestAlpha(Buffers buffers) {
        // 0 when nothing was drawn.
        return buffers.byType.values().stream().mapToInt(c -> c.maxAlpha).max().orElse(0);
    }

    void set(int x, int y, int z, Block block) {
        level.setBlock(P.offset(x, y, z), block.defaultBlockState());
    }

    @Test
    void aFormedControllerDrawsEachPartToItsBuffer() {
        Buffers buffers = new Buffers();
        // 40 ticks, two seconds of frames.
        BloodFactoryExample.tick(renderer, BloodFactoryExample.build(level, ControllerState.WORKING), 40, buffers);
        assertEquals(Set.of(FLOW, WHITE, POOL), buffers.byType.keySet());
        // The tube's rings keep the same heights frame to frame; falling drops add ever new ones.
        assertTrue(buffers.byType.get(FLOW).vertices.stream().filter(v -> v[1] < -10).map(v -> v[1]).distinct().count() > 60);
        // A rivulet runs its face from y -6 to -9; a seam stain marks each face without one.
        FxState layout = new FxState(P);
        // A separate FxState laid out on the same level supplies the rivulets and stains whose
        // faces are checked.
        layout.update(level, P, true, 0);
        List<float[]> white = buffers.byType.get(WHITE).vertices;
        for (FxState.Rivulet r : layout.rivulets) {
            DoubleSummaryStatistics f = face(white, r.cellX, r.cellZ, r.nx, r.nz);
            // An empty face gives infinite min and max, which fails this check.
            assertEquals(List.of(-9.0, -6.0), List.of(f.getMin(), f.getMax()));
        }
        layout.stains.forEach(st -> assertTrue(face(white, st.cellX, st.cellZ, st.nx, st.nz).getCount() > 0));
        // Ripples lie just above the pool disc at y -17.988.
        assertTrue(buffers.byType.get(POOL).vertices.stream().anyMatch(v -> v[1] == -17.983f));
    }

    /** Heights of the pixels in the middle of the outer face that cell (x, z) turns to (nx, nz). */
    static DoubleSummaryStatistics face(List<float[]> white, int x, int z, int nx, int nz) {
        // a indexes the coordinate along the normal (0 for x, 2 for z); 2 - a is the other
        // horizontal axis.
        int a = nx != 0 ? 0 : 2;
        // A positive normal puts the face at the cell's far side, a negative one at its near side,
        // then OFF outward: x -1 with nx 1 gives 0 + OFF, with nx -1 gives -1 - OFF.
        float plane = (float) ((nx != 0 ? x + Math.max(nx, 0) : z + Math.max(nz, 0)) + (nx + nz) * FacePixels.OFF);
        int cellU = nx != 0 ? z : x;
        // Only pixels between 2/16 and 14/16 across the cell count, so the face's own middle is
        // measured, not its edges.
        return white.stream().filter(v -> v[a] == plane && v[2 - a] >= cellU + 2 / 16.0 && v[2 - a] <= cellU + 14 / 16.0)
                .mapToDouble(v -> v[1]).summaryStatistics();
    }

    @Test
    void workingStreamsMoreAndFillsAWiderPoolThanIdle() {
        MachineControllerBlockEntity working = BloodFactoryExample.build(level, ControllerState.WORKING);
        MachineControllerBlockEntity idle = BloodFactoryExample.build(new Level(), ControllerState.IDLE);
        // Over six seconds the working factory must draw more than twice the idle one's flow
        // vertices.
        assertTrue(draw(working, 6, FLOW).size() > 2 * draw(idle, 6, FLOW).size());
        // One frame each, so the pool widths are compared at the same moment.
        assertTrue(width(draw(working, 0.05, POOL)) > width(draw(idle, 0.05, POOL)));
    }

    /** Across the pool disc of the column above (-1, -1). */
    static double width(List<float[]> pool) {
        // Negative x and z select the pool over (-1, -1); its width is the x span of those
        // vertices.
        DoubleSummaryStatistics x = pool.stream().filter(v -> v[0] < 0 && v[2] < 0).mapToDouble(v -> v[0]).summaryStatistics();
        return x.getMax() - x.getMin();
    }

    @Test
    void anUnformedRemovedOrPropertylessControllerDrawsNothingAndAReformedOneStartsAfresh() {
        MachineControllerBlockEntity be = BloodFactoryExample.build(level, ControllerState.WORKING);
        assertTrue(draw(be, 5, FLOW).size() > 0);
        // Replacing the block with the controller's default state, which lacks the formed state,
        // must stop all drawing.
        level.setBlock(P, BloodFactoryExample.CONTROLLER.defaultBlockState());
        assertTrue(draw(be, 0.5, FLOW).isEmpty());
        reformsAfresh(be);
        level.setBlock(P, BloodFactoryExample.CONTROLLER.defaultBlockState().setValue(ControllerState.PROPERTY, ControllerState.WORKING));
        // Five working seconds build up state before the next break.
        draw(be, 5, FLOW);
        set(0, 0, 0, BloodFactoryExample.PILLAR);
        // A pillar in the controller's place carries no state property, so nothing is drawn.
        assertTrue(draw(be, 1, WHITE).isEmpty());
        reformsAfresh(be);
        // A removed block entity must also draw nothing, even with its block back in place.
        be.setRemoved();
        assertTrue(draw(be, 1, WHITE).isEmpty());
    }

    /** Formed again as IDLE, the controller draws what a fresh IDLE one at the same game time draws. */
    void reformsAfresh(MachineControllerBlockEntity be) {
        level.setBlock(P, BloodFactoryExample.CONTROLLER.defaultBlockState().setValue(ControllerState.PROPERTY, ControllerState.IDLE));
        Level other = new Level();
        // Both levels share the game time so they draw the same moments.
        other.setGameTime(level.getGameTime());
        // Equal flow counts over one second show that no earlier state carried over.
        assertEquals(draw(BloodFactoryExample.build(other, ControllerState.IDLE), 1, FLOW).size(), draw(be, 1, FLOW).size());
    }

    @Test
    void nothingIsDrawnBeyond96BlocksAndTheEffectFadesFrom80() {
        MachineControllerBlockEntity be = BloodFactoryExample.build(level, ControllerState.WORKING);
        Buffers near = new Buffers();
        BloodFactoryExample.tick(renderer, be, 40, near);
        // 88 blocks straight above the centre sits in the 80 to 96 fade band: (96 - 88) / (96 -
        // 80) = 0.5, so alpha should halve.
        Minecraft.getInstance().gameRenderer.getMainCamera().setPosition(new Vec3(0.5, 51 + 88, 0.5));
        Buffers fading = new Buffers();
        BloodFactoryExample.tick(renderer, be, 40, fading);
        // 97 blocks is past the 96-block limit.
        BloodFactoryExample.placeCamera(97);
        Buffers far = new Buffers();
        BloodFactoryExample.tick(renderer, be, 40, far);
        // Within 3 alpha steps to allow for rounding.
        assertEquals(highestAlpha(near) / 2.0, highestAlpha(fading), 3);
        assertTrue(far.byType.isEmpty());
    }

    @Test
    void thePortsAreFoundUnderEachOfTheFourSquares() {
        MachineControllerBlockEntity be = BloodFactoryExample.build(level, ControllerState.WORKING);
        for (int ox = -1; ox <= 0; ox++) {
            for (int oz = -1; oz <= 0; oz++) {
                // Each pass clears the 3 by 3 around the factory and refills the 2 by 2 square
                // with corner (ox, oz) at the port level -19 and the pillar layer -9.
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        boolean in = x >= ox && x <= ox + 1 && z >= oz && z <= oz + 1;
                        set(x, -19, z, in ? BloodFactoryExample.FLUID_PORT : Blocks.AIR);
                        set(x, -9, z, in ? BloodFactoryExample.PILLAR : Blocks.AIR);
                    }
                }
                // 1.5 s on the new layout before the one measured frame.
                BloodFactoryExample.tick(renderer, be, 30, new Buffers());
                List<float[]> pool = draw(be, 0.05, POOL);
                for (int x = ox; x <= ox + 1; x++) {
                    for (int z = oz; z <= oz + 1; z++) {
                        assertTrue(inColumn(pool, x, z) > 0, "square " + ox + "," + oz);
                    }
                }
            }
        }
    }

    @Test
    void withoutPortsTheEffectIsHidden() {
        MachineControllerBlockEntity be = BloodFactoryExample.build(level, ControllerState.WORKING);
        set(0, -19, 0, Blocks.AIR);
        Buffers buffers = new Buffers();
        BloodFactoryExample.tick(renderer, be, 20, buffers);
        // No type was asked for at all, not even with empty buffers.
        assertTrue(buffers.byType.isEmpty());
    }

    @Test
    void blockedPathsDropTheStreamOrThePoolAndAnAirCoreSkipsItsColumn() {
        // A pillar right over the port of (-1, -1), a block of another kind over (0, -1) at y -14,
        // and a gap in the pillar layer over (-1, 0).
        MachineControllerBlockEntity be = BloodFactoryExample.build(level, ControllerState.WORKING);
        set(-1, -18, -1, BloodFactoryExample.PILLAR);
        set(0, -14, -1, new Block(false, true));
        set(-1, -9, 0, Blocks.AIR);
        Buffers buffers = new Buffers();
        BloodFactoryExample.tick(renderer, be, 80, buffers);
        List<float[]> flow = buffers.byType.get(FLOW).vertices;
        List<float[]> pool = buffers.byType.get(POOL).vertices;
        // All three changed columns lose their stream while the untouched (0, 0) keeps one.
        assertEquals(List.of(0L, 0L, 0L), List.of(inColumn(flow, -1, -1), inColumn(flow, 0, -1), inColumn(flow, -1, 0)));
        assertTrue(inColumn(flow, 0, 0) > 0);
        // The pool is dropped only where the port itself is covered or the core is air; (0, -1)
        // still has one under its blocked stream.
        assertEquals(List.of(0L, 0L), List.of(inColumn(pool, -1, -1), inColumn(pool, -1, 0)));
        assertTrue(inColumn(pool, 0, -1) > 0);
    }

    @Test
    void theEffectIsNeverCulledWithTheControllerBlock() {
        MachineControllerBlockEntity be = BloodFactoryExample.build(level, ControllerState.WORKING);
        assertTrue(renderer.shouldRenderOffScreen(be));
        // The box runs one block below the ports at y 45 to one above the controller at y 64, and
        // two blocks past the 2 by 2 ports on each side.
        assertEquals(new AABB(-3, 44, -3, 4, 65, 4), renderer.getRenderBoundingBox(be));
    }
}
