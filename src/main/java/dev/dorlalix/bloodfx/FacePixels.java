/*
 * Builds blood drip geometry from 1/16-block pixel quads passed to a VertexConsumer through
 * BloodMesh, with the face running from y -6 down to -9 and the underside at -9. rivulet picks one
 * pixel column per row, then draws the mouth, the walk down the face with time-driven beads, and a
 * short run under the block toward the column's drip point. seamStain and dripPatch draw marks
 * whose shape never depends on time. All randomness comes from noise keyed by a seed and a small
 * integer salt, so the same inputs give the same pixels every frame.
 */
package dev.dorlalix.bloodfx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Pixel-art drip geometry on a 1/16-block grid: rivulets running down a face, seam stains, and the drip
 * patch below. Per-pixel variation comes from the deterministic {@link FxState#hash}, and every face is
 * lit with light sampled from the level.
 */
final class FacePixels {

    // 7-stop palette, darkest to lightest red.
    static final int[] PAL = {
            0x240306, 0x37050A, 0x4C080D, 0x5F0C11, 0x741416, 0x8C2421, 0xA8473F
    };

    // Rows drawn down the face, pixels drawn under the face, and the offset keeping quads off the surface.
    static final int ROWS = 48, UNDER = 8;
    static final double OFF = 0.0045;

    /**
     * Clamps alpha to 0..255 and the index to the palette range, then packs alpha above the 24-bit
     * colour; e.g. alpha 262.5 becomes 255 and index 9 becomes 6.
     */
    private static int argb(int idx, double alpha) {
        int a = (int) Math.max(0, Math.min(255, alpha));
        return (a << 24) | PAL[Math.max(0, Math.min(PAL.length - 1, idx))];
    }

    /**
     * A seeded hash that callers compare against fractions such as 0.25 or 0.5, so it acts as a
     * draw that repeats for the same salt and seed.
     */
    private static double noise(long a, long b) {
        return FxState.hash(a, b);
    }

    /**
     * One rivulet: a wide mouth at the top, a pixel walk down the face with travelling beads, then a short
     * run under the face toward the column's drip point and a growing drop at the edge.
     */
    static void rivulet(VertexConsumer vc, FxState.Rivulet r, double t, double ws,
                        Level level, BlockPos pos, float fade) {
        // The phase drives both the seed and the time offset, so a rivulet's shape stays fixed
        // while its beads move.
        long seed = (long) (r.phase * 1e9);
        int sign = r.xFace ? r.nx : r.nz;
        // cellMin is the pixel index of the cell's low edge along the face; e.g. a cell coordinate
        // of 1.0 gives 16.
        int cellMin = (r.xFace ? r.cellZ : r.cellX) * 16;
        int target = (int) Math.floor(r.uCenter * 16.0);
        // Light at 3 depths beside the face (one per 16 rows), plus the light below for the under pixels.
        int[] lit = new int[3];
        // Offsets -7, -8 and -9 sample the blocks spanning the three 16-row bands of the walk, one
        // block out along the normal.
        for (int d = 0; d < 3; d++) {
            lit[d] = LevelRenderer.getLightColor(level, pos.offset(r.cellX + r.nx, -7 - d, r.cellZ + r.nz));
        }
        int under = LevelRenderer.getLightColor(level, pos.offset(r.cellX, -10, r.cellZ));

        // --- resolve the column walk: one pixel column per row, shifting by at most 1px from the start ---
        int[] col = new int[ROWS];
        // The start stays within cellMin+3..cellMin+12 and half the time is nudged one pixel
        // toward the u0 side; e.g. cellMin 0 and target 15 clamp to 12.
        int start = Math.max(cellMin + 3, Math.min(cellMin + 12,
                target + (r.u0 < r.uCenter ? -1 : 1) * (noise(7, seed) < 0.5 ? 1 : 0)));
        int cur = start;
        for (int k = 0; k < ROWS; k++) {
            boolean seam = k > 0 && (k % 16 == 0);
            // Reads as (seam && draw < 0.45) || draw < 0.02: a 45% chance to shift at rows 16 and
            // 32, plus a 2% chance on any row.
            if (seam && noise(k, seed) < 0.45 || noise(k + 900, seed) < 0.02) {
                int nx = cur + (noise(k, seed + 3) < 0.5 ? -1 : 1);
                if (Math.abs(nx - start) <= 1) { // never more than 1px away from the start column
                    cur = nx;
                }
            }
            col[k] = cur;
        }

        // Alpha rises with wetness and scales with fade; with ws 1 and fade 1 it is 250, and argb
        // clamps anything above 255.
        double a = (215 + 35 * ws) * fade;
        double speed = (1.6 + 9.0 * ws) * r.speed;
        // moved is a step count that rises with time, and subtracting it from row indices below
        // slides the bead pattern downward; the phase term staggers rivulets.
        int moved = (int) Math.floor(t * speed + r.phase * 37);
        int period = ws > 0.5 ? 9 : 26;   // beads come closer together at high wetness
        int sparkPeriod = 5;   // spacing of the bright glint pixels
        // -96 is y -6 in pixels; row k sits at -96-k, so the 48 rows reach y -9.
        int topPx = -96;

        // --- the mouth at the top: a horizontal band with gaps, the centre pixels two rows tall ---
        int lw = 2 + (int) (noise(1, seed) * 3);
        for (int k = -lw; k <= lw; k++) {
            if (noise(k + 50, seed) < 0.25 && Math.abs(k) > 1) {
                continue; // random gaps, never in the centre
            }
            px(vc, r.xFace, r.plane, sign, col[0] + k, topPx, 1, Math.abs(k) <= 1 ? 2 : 1, argb(1, a), lit[0]);
        }
        // A short trickle hanging off one end of the mouth, fainter at its tip.
        int side = noise(2, seed) < 0.5 ? -lw : lw;
        int sideLen = 2 + (int) (noise(3, seed) * 4); // 2..5
        for (int k = 0; k < sideLen; k++) {
            px(vc, r.xFace, r.plane, sign, col[0] + side, topPx - 1 - k, 1, 1,
                    argb(k == sideLen - 1 ? 1 : 2, a * (k == sideLen - 1 ? 0.7 : 1.0)), lit[0]);
        }
        if (r.ringAbove) {
            ringJoint(vc, r, col[0], lw, seed, a, lit[0]);
        }

        for (int k = 0; k < ROWS; k++) {
            int uRow = topPx - k;
            // k/16 picks lit[0] for rows 0..15, lit[1] for 16..31 and lit[2] for 32..47.
            int lightRow = lit[Math.min(lit.length - 1, k / 16)];
            int x = col[k];
            // With period 9 and moved 4, cyc is 0..2 at rows 4..6, 13..15 and so on, and each
            // increase of moved shifts these beads one row down.
            int cyc = Math.floorMod(k - moved, period);
            boolean inPack = cyc < 3;         // a 3-row bead travelling down over the period
            boolean warm = ws > 0.5 || noise(k + 200, seed) < 0.20 + 0.60 * ws;
            boolean wide = ws > 0.4 && noise(k + 400, seed) < 0.45 * ws;
            // The base palette index is 2 up to ws 0.3, 3 up to 0.6, then 4.
            int idx = ws > 0.6 ? 4 : ws > 0.3 ? 3 : 2;
            // Glints use moved*2, so they travel twice as fast as beads and recur every 5 rows.
            if (ws > 0.3 && Math.floorMod(k - moved * 2, sparkPeriod) == 0) {
                idx = 5;  // glint
            }
            if (wide && !inPack) {
                px(vc, r.xFace, r.plane, sign, x - 1, uRow, 1, 1, argb(1, a * 0.9), lightRow);
            }
            if (inPack) {
                // Bead: three pixels wide, brightest on its first row.
                int headIdx = cyc == 0 ? 4 : 3;
                px(vc, r.xFace, r.plane, sign, x - 1, uRow, 1, 1, argb(1, a), lightRow);
                px(vc, r.xFace, r.plane, sign, x, uRow, 1, 1, argb(headIdx, a), lightRow);
                px(vc, r.xFace, r.plane, sign, x + 1, uRow, 1, 1, argb(2, a), lightRow);
            } else {
                px(vc, r.xFace, r.plane, sign, x, uRow, 1, 1, argb(idx, a), lightRow);
                if (warm) {
                    px(vc, r.xFace, r.plane, sign, x + 1, uRow, 1, 1, argb(ws > 0.5 ? 2 : 1, a * 0.95), lightRow);
                }
            }
            // Fill the corner where the column shifts sideways so the walk stays connected.
            if (k > 0 && col[k - 1] != x) {
                // The previous column is carried one row down; e.g. a shift from 6 to 5, or to 7,
                // adds column 6 on this row.
                px(vc, r.xFace, r.plane, sign, col[k - 1], uRow, 1, 1, argb(2, a), lightRow);
            }
        }

        // --- below the face: the run continues inward under the block, stepping toward the drip point ---
        int edgeU = col[ROWS - 1];
        // -sign points from the face into the block, so the under pixels run beneath the block.
        int inward = -sign;
        int dripU = (int) Math.floor((r.xFace ? r.col.dripZ() : r.col.dripX()) * 16.0);
        int planePx = (int) Math.round(r.plane * 16.0);
        int u = edgeU;
        for (int d = 0; d < UNDER; d++) {
            // Each step has a 40% chance to move one pixel toward dripU and stops once it arrives,
            // so the run closes at most 8 pixels.
            if (u != dripU && noise(d + 300, seed) < 0.40) {
                u += Integer.signum(dripU - u);
            }
            // When inward is -1 the extra -1 makes d 0 cover planePx-1..planePx, keeping the first
            // pixel on the block side of the plane.
            int edgePx = planePx + inward * d + (inward < 0 ? -1 : 0);
            // ROWS + d continues the face's bead cycle, so a bead that leaves row 47 carries on
            // under the block.
            int cycU = Math.floorMod(ROWS + d - moved, period);
            int uIdx = cycU < 3 ? 4 : (ws > 0.5 ? 3 : 2);
            under(vc, r.xFace, edgePx, u, argb(uIdx, a), under);
            if (cycU < 3) {
                under(vc, r.xFace, edgePx, u + 1, argb(2, a), under);
            }
        }
        // A drop hanging at the edge while a bead passes the last row, growing 1 -> 1.5 -> 2 px.
        int cycE = Math.floorMod((ROWS - 1) - moved, period);
        // For cycE 0, 1 and 2, hh is 0.03125, 0.046875 and 0.0625; the box sits half a pixel
        // inside the face plane and is lowered by hh below y -9.
        if (cycE < 3) {
            double ddx = r.xFace ? (r.plane - sign * 0.5 / 16.0) : (edgeU + 0.5) / 16.0;
            double ddz = r.xFace ? (edgeU + 0.5) / 16.0 : (r.plane - sign * 0.5 / 16.0);
            double hh = 0.03125 * (1.0 + cycE * 0.5);
            BloodMesh.box(vc, ddx, FxState.CORE_BOTTOM - hh, ddz, 0.03125, hh, argb(3, a), under);
        }
    }

    /**
     * Downward-facing pixels just below the ceiling where the rivulet's mouth meets the block above,
     * reaching out from the face by up to two pixels.
     */
    private static void ringJoint(VertexConsumer vc, FxState.Rivulet r, int colPx, int lw, long seed, double a, int light) {
        int sign = r.xFace ? r.nx : r.nz;
        int planePx = (int) Math.round(r.plane * 16.0);
        // -OFF places these quads just under y -6, the top edge of the mouth.
        double y = FxState.CORE_TOP - OFF;
        for (int k = -lw; k <= lw; k++) {
            // The three centre columns reach two pixels out; the others reach one or none, chosen
            // by seed.
            int depth = Math.abs(k) <= 1 ? 2 : (noise(k + 80, seed) < 0.5 ? 1 : 0);
            for (int d = 0; d < depth; d++) {
                // For sign > 0 pixel d spans planePx+d..planePx+d+1, and for sign < 0 it spans
                // planePx-d-1..planePx-d, so the strip always extends outward from the face.
                int out = planePx + (sign > 0 ? d : -(d + 1));
                int u = colPx + k;
                // The nearer pixel uses palette index 1 and the outer one index 0; both branches
                // draw the same downward-facing quad with x and z swapped.
                if (r.xFace) {
                    BloodMesh.quad(vc, out / 16.0, y, u / 16.0,
                            0f, 0f, (out + 1) / 16.0, y, u / 16.0, 1f, 0f,
                            (out + 1) / 16.0, y, (u + 1) / 16.0, 1f, 1f,
                            out / 16.0, y, (u + 1) / 16.0, 0f, 1f,
                            argb(d == 0 ? 1 : 0, a), light, 0.0, -1.0, 0.0, false);
                } else {
                    BloodMesh.quad(vc, u / 16.0, y, out / 16.0,
                            0f, 0f, (u + 1) / 16.0, y, out / 16.0, 1f, 0f,
                            (u + 1) / 16.0, y, (out + 1) / 16.0, 1f, 1f,
                            u / 16.0, y, (out + 1) / 16.0, 0f, 1f,
                            argb(d == 0 ? 1 : 0, a), light, 0.0, -1.0, 0.0, false);
                }
            }
        }
    }

    /**
     * A seam stain: a short horizontal strip on the face with a trickle hanging from its middle.
     */
    static void seamStain(VertexConsumer vc, FxState.Stain st, double t, double ws,
                          Level level, BlockPos pos, float fade) {
        // The +7 keeps this seed apart from a rivulet seeded by the same phase.
        long seed = (long) (st.phase * 1e9) + 7;
        // Subtracting 0.001 picks the block below when st.y is whole; e.g. 2.0 gives 1.
        int byAbs = (int) Math.floor(st.y - 0.001);
        int under = LevelRenderer.getLightColor(level, pos.offset(st.cellX + st.nx, byAbs, st.cellZ + st.nz));
        int sign = st.xFace ? st.nx : st.nz;
        double a = (200 + 30 * ws) * fade;
        int y = (int) Math.round(st.y * 16.0);
        int u0 = (int) Math.floor(st.u * 16.0);
        int cellMin = (st.xFace ? st.cellZ : st.cellX) * 16;
        // For example, st.len 0.5 gives a strip of 4 pixels.
        int len = 2 + (int) (st.len * 4);
        // u0 is held to cellMin+4..cellMin+12-len; e.g. with cellMin 16 and len 4, u0 30 becomes
        // 24 and the strip covers 24..27.
        u0 = Math.max(cellMin + 4, Math.min(cellMin + 12 - len, u0)); // keep the strip inside the cell
        for (int k = 0; k < len; k++) {       // ends fainter than the middle
            px(vc, st.xFace, st.plane, sign, u0 + k, y, 1, 1, argb(1, a * ((k == 0 || k == len - 1) ? 0.75 : 1.0)), under);
        }
        // len 4 puts the trickle at u0+2.
        int dripU = u0 + len / 2;
        // Trickle of 2..5 pixels, fainter at its tip.
        int dl = 2 + (int) (noise(10, seed) * 4);
        for (int k = 1; k <= dl; k++) {
            px(vc, st.xFace, st.plane, sign, dripU, y - k, 1, 1, argb(k == dl ? 1 : 2, a * (k == dl ? 0.75 : 1)), under);
        }
    }

    /**
     * The patch under a column's drip point: a centre pixel with its four neighbours, optional diagonal
     * pixels, and two extra pixels when wet.
     */
    static void dripPatch(VertexConsumer vc, FxState.Column col, double ws, int light, float fade) {
        double a = (220 + 30 * ws) * fade;
        // Pixel coordinates of the column's drip point; the diagonals come from col.seed, so they
        // stay the same across frames.
        int x = (int) Math.floor(col.dripX() * 16.0);
        int z = (int) Math.floor(col.dripZ() * 16.0);
        long s = col.seed;
        // The centre uses palette index 3, and the four neighbours alternate between 1 and 2.
        underPx(vc, x, z, argb(3, a), light);
        underPx(vc, x - 1, z, argb(1, a), light);
        underPx(vc, x + 1, z, argb(2, a), light);
        underPx(vc, x, z - 1, argb(2, a), light);
        underPx(vc, x, z + 1, argb(1, a), light);
        if (noise(1, s) < 0.6) {
            underPx(vc, x + 1, z + 1, argb(1, a * 0.8), light);
        }
        if (noise(2, s) < 0.5) {
            underPx(vc, x - 1, z - 1, argb(1, a * 0.8), light);
        }
        if (ws > 0.4) {
            underPx(vc, x + 2, z, argb(1, a * 0.8), light);
            underPx(vc, x, z - 2, argb(1, a * 0.8), light);
        }
    }

    /** One pixel quad on the face plane, offset slightly outward. */
    private static void px(VertexConsumer vc, boolean xFace, double plane, int sign,
                           int uPx, int yPx, int wPx, int hPx, int col, int light) {
        // A pixel spans uPx..uPx+wPx across and yPx-hPx..yPx down, so it hangs below the row line
        // yPx.
        double u0 = uPx / 16.0, u1 = (uPx + wPx) / 16.0;
        double y1 = yPx / 16.0, y0 = (yPx - hPx) / 16.0;
        // Shifting by OFF along the outward normal draws the quad just in front of the block
        // surface instead of in the same depth.
        double p = plane + sign * OFF;
        if (xFace) {
            // Corners run top-left, top-right, bottom-right, bottom-left with UVs 0..1, and the
            // normal is sign along the face axis.
            BloodMesh.quad(vc, p, y1, u0, 0f, 0f, p, y1, u1, 1f, 0f,
                    p, y0, u1, 1f, 1f, p, y0, u0, 0f, 1f, col, light, sign, 0.0, 0.0, false);
        } else {
            BloodMesh.quad(vc, u0, y1, p, 0f, 0f, u1, y1, p, 1f, 0f,
                    u1, y0, p, 1f, 1f, u0, y0, p, 0f, 1f, col, light, 0.0, 0.0, sign, false);
        }
    }

    /** One pixel below the block, with the face's axes mapped to x/z. */
    private static void under(VertexConsumer vc, boolean xFace, int edge, int u, int col, int light) {
        // For an x face, edge is x and u is z; otherwise the two are swapped.
        if (xFace) {
            underPx(vc, edge, u, col, light);
        } else {
            underPx(vc, u, edge, col, light);
        }
    }

    /** A 1x1 downward-facing pixel quad just below the block. */
    private static void underPx(VertexConsumer vc, int xPx, int zPx, int col, int light) {
        // -OFF places these quads just below y -9, the underside of the face in this frame.
        double ey = FxState.CORE_BOTTOM - OFF;
        double x0 = xPx / 16.0, x1 = (xPx + 1) / 16.0, z0 = zPx / 16.0, z1 = (zPx + 1) / 16.0;
        BloodMesh.quad(vc, x0, ey, z0, 0f, 0f, x1, ey, z0, 1f, 0f,
                x1, ey, z1, 1f, 1f, x0, ey, z1, 0f, 1f, col, light,
                0.0, -1.0, 0.0, false);
    }
}
