/*
 * Turns an FxState snapshot into the vertex geometry of the blood effect for one frame. draw is
 * the entry point. It stores the current pose in lastPose, then sends each column, drop, rivulet,
 * stain and ripple to a builder on one of three buffers: the flow volume, the face pixels or the
 * pool. Every builder ends in quad, quadCols or lathe, and all of these reach vert, so vertices
 * are always transformed by the pose of the latest draw call. Heights are fixed offsets below pos,
 * with the outlet plane at y -9 and the pool surface at about -17.988.
 */
package dev.dorlalix.bloodfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Buffer geometry for the blood flow: the stream tube, the bead, drops, the
 * face-pixel stains (drawn through {@link FacePixels}), the pool disc and the
 * ripple rings. Lathed shapes keep outward normals.
 */
final class BloodMesh {
    /**
     * FLOW textures the tube, the bead and the drops, WHITE is used for the face-pixel stains, and
     * POOL is used for the pool disc and the ripples.
     */
    static final ResourceLocation FLOW = tex("flow");
    static final ResourceLocation POOL = tex("pool");
    static final ResourceLocation WHITE = tex("white");

    /**
     * Builds a location in the mod namespace under textures/fx, so "pool" resolves to
     * textures/fx/pool.png.
     */
    private static ResourceLocation tex(String n) {
        return ResourceLocation.fromNamespaceAndPath("bloodfactoryfx", "textures/fx/" + n + ".png");
    }

    /** Small offsets for the layered draws. */
    static final double OFF_RESIDUE = 0.006;
    static final double OFF_FLOW    = 0.010;
    static final double OFF_BEAD    = 0.014;

    static void draw(FxState s, Level level, BlockPos pos, double t,
                     PoseStack pose, MultiBufferSource buf, float fade, double dist) {
        // Must come first: vert reads lastPose for every vertex, including those that FacePixels
        // emits through this class.
        lastPose = pose.last();
        double ws = s.ws();
        VertexConsumer volume = buf.getBuffer(RenderType.entityTranslucentCull(FLOW));
        // tube detail drops with distance
        int segs = dist < 32 ? 44 : dist < 60 ? 28 : 18;
        int sides = dist < 48 ? 6 : 4;

        // volumetric drip + bead
        for (FxState.Column c : s.cols) {
            // Columns may be null or not solid; these draw no drip, patch or pool at all.
            if (c == null || !c.coreSolid) continue;
            // per-block light down the length of the strand
            int[] light = new int[11];
            // light[k] samples the block at y -9-k under the column, so index 10 is the block at
            // -19. drawStream reads indices 1 to 10 and the bead reads index 1.
            for (int k = 0; k < light.length; k++)
                light[k] = LevelRenderer.getLightColor(level,
                        pos.offset(Mth.floor(c.cx), -9 - k, Mth.floor(c.cz)));
            if (c.streamClear) {
                // The stream and the bead are drawn only while streamClear is set, but the drip
                // patch below is still drawn for any solid column.
                drawStream(volume, s, c, t, light, fade, segs, sides);
                drawBead(volume, s, c, t, light[1], fade, sides);
            }
        }
        for (FxState.Drop d : s.drops) drawDrop(volume, d, t, level, pos, fade);

        // face-pixel stains: rivulets, seam stains, then the drip patch under the stream
        VertexConsumer pix = buf.getBuffer(RenderType.entityTranslucent(WHITE));
        for (FxState.Rivulet r : s.rivulets)
            if (r.exposed) FacePixels.rivulet(pix, r, t, ws, level, pos, fade);
        for (FxState.Stain st : s.stains)
            if (st.exposed) FacePixels.seamStain(pix, st, t, ws, level, pos, fade);
        for (FxState.Column c : s.cols)
            if (c != null && c.coreSolid)
                FacePixels.dripPatch(pix, c, ws, LevelRenderer.getLightColor(level,
                        pos.offset(Mth.floor(c.cx), -10, Mth.floor(c.cz))), fade);

        // pooling ground
        VertexConsumer pool = buf.getBuffer(RenderType.entityTranslucent(POOL));
        for (FxState.Column c : s.cols) {
            if (c == null || !c.poolClear || !c.coreSolid) continue;
            // -18 is the block that holds the pool surface at y -17.988.
            int l = LevelRenderer.getLightColor(level,
                    pos.offset(Mth.floor(c.cx), -18, Mth.floor(c.cz)));
            drawPool(pool, c, t, ws, l, fade);
        }
        for (FxState.Ripple r : s.ripples) {
            // A ripple is skipped when its own column's pool is not clear. The coreSolid check
            // that drawPool uses is not repeated here.
            if (!r.col.poolClear) continue;
            int l = LevelRenderer.getLightColor(level,
                    pos.offset(Mth.floor(r.col.cx), -18, Mth.floor(r.col.cz)));
            drawRipple(pool, r, t, l, fade);
        }
    }

    /**
     * The falling stream: a tube from the outlet downwards whose centre and
     * radius at each sample come from FxState.
     */
    private static void drawStream(VertexConsumer vc, FxState s, FxState.Column c, double t,
                                   int[] light, float fade, int segs, int sides) {
        // Each tube ring k stores its centre (px, pz), its height py, its radius pr and its
        // texture v coordinate pv.
        double[] px = new double[segs + 1], pz = new double[segs + 1], py = new double[segs + 1];
        double[] pr = new double[segs + 1], pv = new double[segs + 1];
        boolean any = false;
        for (int k = 0; k <= segs; k++) {
            // sample more densely toward the outlet so the neck reads smooth
            double f = k / (double) segs;
            // d runs from 0 to 8.988, so the tube ends on the pool surface at -17.988. With 44
            // segments the first ring sits at d ≈ 0.054 instead of the 0.204 a linear spacing
            // would give.
            double d = Math.pow(f, 1.35) * 8.988;
            // te is t minus FxState.fallTime(d). It is the time handed to streamCenter and
            // streamRadius for that depth, and it also sets pv, so the texture moves with the
            // samples.
            double te = t - FxState.fallTime(d);
            double[] cxz = s.streamCenter(c, d, te, t);
            px[k] = cxz[0]; pz[k] = cxz[1]; py[k] = FxState.CORE_BOTTOM - d;
            pr[k] = s.streamRadius(c, d, te);
            pv[k] = te * 7.0 / 64.0;
            if (pr[k] > 0.004) any = true;
        }
        // If no ring is wider than 0.004, no quads are emitted.
        if (!any) return;

        // (idx*4 % 12) is always 0, 4 or 8, so each column starts on one of three u strips, each
        // 4/16 wide. For example, idx 2 gives u 0.5.
        double uOff = (c.idx * 4 % 12) / 16.0;
        int alpha = (int) (236 * fade);
        for (int k = 0; k < segs; k++) {
            double r0 = pr[k], r1 = pr[k + 1];
            // A segment is dropped only when both of its end radii are below 0.004, so a tapering
            // end still closes against a visible ring.
            if (r0 < 0.004 && r1 < 0.004) continue;
            int bl = Mth.floor((py[k] + py[k + 1]) * 0.5);
            // The segment's mid-height block selects the light. A midpoint at y -12.3 floors to
            // -13, and -9 - (-13) = 4 picks light[4], which was sampled at y -13. The clamp keeps
            // the index in 1..10.
            int l = light[Mth.clamp(-9 - bl, 1, 10)];
            for (int sIdx = 0; sIdx < sides; sIdx++) {
                double a0 = sIdx * Math.PI * 2 / sides, a1 = (sIdx + 1) * Math.PI * 2 / sides;
                double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
                float u0 = (float) (uOff + sIdx * (4.0 / sides) / 16.0);
                float u1 = (float) (uOff + (sIdx + 1) * (4.0 / sides) / 16.0);
                double nmx = (c0 + c1) * 0.5, nmz = (s0 + s1) * 0.5;
                // The fake directional light is a dot product of the face normal with the unit
                // vector (0.6, -0.8). It gives brightness within 0.86 ± 0.14, so shade(236, 0.86)
                // is 0xECDBDBDB.
                int col = shade(alpha, 0.86 + 0.14 * (nmx * 0.6 - nmz * 0.8));
                quad(vc,
                        px[k] + c0 * r0, py[k], pz[k] + s0 * r0, u0, (float) pv[k],
                        px[k + 1] + c0 * r1, py[k + 1], pz[k + 1] + s0 * r1, u0, (float) pv[k + 1],
                        px[k + 1] + c1 * r1, py[k + 1], pz[k + 1] + s1 * r1, u1, (float) pv[k + 1],
                        px[k] + c1 * r0, py[k], pz[k] + s1 * r0, u1, (float) pv[k],
                        col, l, nmx, 0, nmz, true);
            }
        }
    }

    /**
     * The hanging bead under the outlet: a lathed blob whose size follows
     * Column.bead and which grows a neck once the bead gets large.
     */
    private static void drawBead(VertexConsumer vc, FxState s, FxState.Column c, double t,
                                 int light, float fade, int sides) {
        // cbrt grows fast for small beads. For example, b = 0 gives rb 0.012 and b = 1 gives rb
        // 0.042.
        double b = Math.max(0.0, c.bead);
        double rb = 0.012 + 0.030 * Math.cbrt(b);
        // the bead is never drawn narrower than the stream just below the outlet
        double root = s.streamRadius(c, 0.02, t - FxState.fallTime(0.02));
        // This keeps the bead from looking pinched where it meets a thick stream.
        rb = Math.max(rb, root * 1.15);
        // The neck is 0 up to b = 0.7 and grows linearly to 1.3·rb at b = 1. At rb 0.042 the tip
        // then drops to -(2·0.042 + 0.0546) ≈ -0.139 below the top.
        double neck = b > 0.7 ? (b - 0.7) / 0.3 * rb * 1.3 : 0;
        double[][] prof = {
                {rb * 0.95, 0}, {rb * 1.05, -rb * 0.75}, {rb * 0.85, -rb * 1.35 - neck * 0.55},
                {rb * 0.45, -rb * 1.8 - neck}, {0, -rb * 2.0 - neck},
        };
        // The top sits at -9.002, just under the outlet plane. The bead uses light[1], the block
        // at -10.
        lathe(vc, c.dripX(), -9.002, c.dripZ(), prof, sides,
                shade((int) (245 * fade), 1.0), light, c.idx * 0.25, t * 0.05);
    }

    /** A free droplet: a small lathed teardrop, stretched with its fall speed. */
    private static void drawDrop(VertexConsumer vc, FxState.Drop d, double t, Level level, BlockPos pos, float fade) {
        double x = d.x(t), y = d.y(t), z = d.z(t);
        // Drops still above the outlet plane are not drawn.
        if (y > FxState.CORE_BOTTOM) return;
        double sp = d.speed(t);
        double half = d.size * 0.5;
        // The stretch factor is capped at 2.1, which is reached from speed 18.33 up. At speed 10
        // the factor is 1.6.
        double h = half * (1.0 + Math.min(1.1, sp * 0.06)); // stretch into the fall
        // Rows are {radius, height}. The tip points up at +h and the rounder base ends at -0.75h,
        // which gives the teardrop.
        double[][] prof = {{0, h}, {half * 0.55, h * 0.5}, {half, 0}, {half * 0.85, -h * 0.5}, {0, -h * 0.75}};
        // Each drop is lit from the world block that holds it, not from the column light array.
        int l = LevelRenderer.getLightColor(level, BlockPos.containing(pos.getX() + x, pos.getY() + y, pos.getZ() + z));
        lathe(vc, x, y, z, prof, 5, shade((int) (245 * fade), 1.0), l, (d.size * 37) % 1.0, d.t0);
    }

    // pool grows as a disc over the block top, denser core -> rim.
    private static void drawPool(VertexConsumer vc, FxState.Column c, double t, double ws, int light, float fade) {
        double poolAmount = c.pool;
        // For example, pool 0 gives R 0.05 and pool 1 gives R 0.26.
        double R = 0.05 + 0.21 * Math.sqrt(poolAmount);
        double cx = c.dripX(), cz = c.dripZ();
        double y = -17.988;
        int n = 22;
        // the puddle outline stays in place; only the texture swirls, faster
        // toward the centre.
        // Shape = 2nd/3rd/5th harmonics moving in time + value-noise irregularity,
        // so each puddle is its own irregular blob.
        double[] rk = {0.0, 0.5, 0.88, 1.0, 1.0};
        // Only the outermost ring gets an extra 0.022. Together with the alpha-0 colour in
        // cols[4], this makes a soft rim band that fades out.
        double[] grow = {0, 0, 0, 0, 0.022};
        // The opacity factor rises from 0.62 at pool 0 to 0.92 at pool 1, and is then scaled by
        // fade.
        double a0 = (0.62 + 0.30 * Math.sqrt(poolAmount)) * fade;
        int[] cols = {
                shade((int) (245 * a0), 0.62),
                shade((int) (240 * a0), 0.80),
                shade((int) (225 * a0), 0.90),
                shade((int) (190 * a0), 0.62),
                shade(0, 0.55),
        };
        double swirl = (0.12 + 0.55 * ws) * t;   // slow material flow
        double ph = c.phase;
        // precompute the rings once (each ring is shared by two bands)
        double[][] xs = new double[rk.length][n], zs = new double[rk.length][n];
        float[][] us = new float[rk.length][n], vs = new float[rk.length][n];
        // Phase shifts the texture centre by up to 0.12, so puddles do not all show the same
        // texture spot.
        double uo = 0.5 + 0.12 * Math.cos(ph), vo = 0.5 + 0.12 * Math.sin(ph);
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            double shape = 1.0
                    + 0.16 * Math.sin(2 * a + ph + 0.21 * t)
                    + 0.11 * Math.sin(3 * a + ph * 2.3 - 0.13 * t)
                    + 0.07 * Math.sin(5 * a + ph * 3.1 + 0.33 * t)
                    + 0.12 * (FxState.vnoise(i * 0.7 + ph * 5.0, 21L) - 0.5);
            for (int k = 0; k < rk.length; k++) {
                double rr = R * rk[k] * shape + grow[k];
                xs[k][i] = cx + Math.cos(a) * rr;
                zs[k][i] = cz + Math.sin(a) * rr;
                // The angle gain (1.15 - rk) is 1.15 at the centre and 0.15 at rk 1, so the core
                // texture turns about 7.7 times faster than the rim.
                double ta = a + swirl * (1.15 - rk[k]);
                double tr = rr * 16 / 32; // world radius -> texture radius
                us[k][i] = (float) (uo + Math.cos(ta) * tr);
                vs[k][i] = (float) (vo + Math.sin(ta) * tr);
            }
        }
        // Band k spans rings k and k+1, and j wraps to 0 to close the loop. The vertex colours
        // blend from the inner ring's colour to the outer ring's colour.
        for (int k = 0; k < rk.length - 1; k++) {
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                // The vertices are emitted as given, with no winding check.
                quadCols(vc,
                        xs[k][i], y, zs[k][i], us[k][i], vs[k][i], cols[k],
                        xs[k + 1][i], y, zs[k + 1][i], us[k + 1][i], vs[k + 1][i], cols[k + 1],
                        xs[k + 1][j], y, zs[k + 1][j], us[k + 1][j], vs[k + 1][j], cols[k + 1],
                        xs[k][j], y, zs[k][j], us[k][j], vs[k][j], cols[k],
                        light, 0, 1, 0);
            }
        }
    }

    // ground-plane ripple: an expanding, fading ring on the pool surface
    private static void drawRipple(VertexConsumer vc, FxState.Ripple r, double t, int light, float fade) {
        double age = t - r.t0;
        // A ripple is alive only for Ripple.LIFE (0.55 s) after r.t0. f maps that window to 0..1.
        if (age < 0 || age > FxState.Ripple.LIFE) return;
        double f = age / FxState.Ripple.LIFE;
        double maxR = 0.05 + 0.23 * Math.sqrt(r.col.pool);
        // Example: strength 1, age 0.3 and pool 0.25 give rr = 0.141, which is under the cap 1.02
        // × 0.165 ≈ 0.168.
        double rr = Math.min(maxR * 1.02, 0.015 + 0.42 * age * Math.sqrt(r.strength));
        double w = 0.014;
        // At f ≈ 0.545 with strength 1, alpha is about 110 × 0.307 ≈ 33 before fade. Rings fainter
        // than 3 are skipped.
        int alpha = (int) (110 * r.strength * Math.pow(1.0 - f, 1.5) * fade);
        if (alpha < 3) return;
        // Brightness 1.25 clamps to 255, so the ring is full white.
        int col = shade(alpha, 1.25);
        int n = 16;
        double y = -17.983; // just above the pool disc
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
            // The inner edge is clamped at 0, so a young ring narrower than w draws as a filled
            // disc.
            double ri = Math.max(0, rr - w), ro = rr;
            // Every vertex samples the same tiny 0.10 to 0.12 UV patch, giving a near-flat tint.
            // Winding is not checked.
            quad(vc,
                    r.x + Math.cos(a0) * ri, y, r.z + Math.sin(a0) * ri, 0.10f, 0.10f,
                    r.x + Math.cos(a0) * ro, y, r.z + Math.sin(a0) * ro, 0.12f, 0.10f,
                    r.x + Math.cos(a1) * ro, y, r.z + Math.sin(a1) * ro, 0.12f, 0.12f,
                    r.x + Math.cos(a1) * ri, y, r.z + Math.sin(a1) * ri, 0.10f, 0.12f,
                    col, light, 0, 1, 0, false);
        }
    }

    // ---------- profile lathe: sides around the centre line, outward faces kept ----------
    private static void lathe(VertexConsumer vc, double x, double y, double z,
                              double[][] prof, int sides, int col, int light, double uSeed, double vSeed) {
        // The 0.75 factor keeps the 0.25 u span of a full turn inside 0..1. For example, uSeed
        // 0.25 gives u from 0.1875 to 0.4375.
        float u0b = (float) frac(uSeed) * 0.75f;
        float v0b = (float) frac(vSeed * 0.37);
        for (int k = 0; k < prof.length - 1; k++) {
            double r0 = prof[k][0], y0 = y + prof[k][1];
            double r1 = prof[k + 1][0], y1 = y + prof[k + 1][1];
            // Radius change per unit drop. The 0.0001 floor avoids dividing by zero on flat rows,
            // and it also keeps the sign when a row rises.
            double slope = (r0 - r1) / Math.max(0.0001, (y0 - y1));
            for (int side = 0; side < sides; side++) {
                double a0 = side * Math.PI * 2 / sides, a1 = (side + 1) * Math.PI * 2 / sides;
                double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
                // A band that narrows downward has a positive slope, so its normal tilts down. The
                // vector is normalised below.
                double nx = (c0 + c1) * 0.5, nz = (s0 + s1) * 0.5, ny = -slope * 0.5;
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                float u0 = u0b + side * 0.25f / sides, u1 = u0b + (side + 1) * 0.25f / sides;
                // Each profile row advances v by 0.03.
                float v0 = v0b + k * 0.03f, v1 = v0b + (k + 1) * 0.03f;
                quad(vc,
                        x + c0 * r0, y0, z + s0 * r0, u0, v0,
                        x + c0 * r1, y1, z + s0 * r1, u0, v1,
                        x + c1 * r1, y1, z + s1 * r1, u1, v1,
                        x + c1 * r0, y0, z + s1 * r0, u1, v0,
                        col, light, nx / nl, ny / nl, nz / nl, true);
            }
        }
    }

    /**
     * Axis-aligned box with half-width hw on x and z and half-height hh. It emits the bottom and
     * the four side faces, each checked against its normal. It relies on lastPose having been set
     * by draw.
     */
    static void box(VertexConsumer vc, double cx, double cy, double cz, double hw, double hh, int col, int light) {
        double x0 = cx - hw, x1 = cx + hw, y0 = cy - hh, y1 = cy + hh, z0 = cz - hw, z1 = cz + hw;
        quad(vc, x0, y0, z0, 0, 0, x1, y0, z0, 1, 0, x1, y0, z1, 1, 1, x0, y0, z1, 0, 1, col, light, 0, -1, 0, true);
        quad(vc, x0, y0, z0, 0, 0, x0, y1, z0, 0, 1, x0, y1, z1, 1, 1, x0, y0, z1, 1, 0, col, light, -1, 0, 0, true);
        quad(vc, x1, y0, z0, 0, 0, x1, y1, z0, 0, 1, x1, y1, z1, 1, 1, x1, y0, z1, 1, 0, col, light, 1, 0, 0, true);
        quad(vc, x0, y0, z0, 0, 0, x0, y1, z0, 0, 1, x1, y1, z0, 1, 1, x1, y0, z0, 1, 0, col, light, 0, 0, -1, true);
        quad(vc, x0, y0, z1, 0, 0, x0, y1, z1, 0, 1, x1, y1, z1, 1, 1, x1, y0, z1, 1, 0, col, light, 0, 0, 1, true);
    }

    // set at the start of draw()
    private static PoseStack.Pose lastPose;

    // ---------- quad primitive: orientation-checked against the given outward normal ----------
    static void quad(VertexConsumer vc, double ax, double ay, double az, float au, float av,
                     double bx, double by, double bz, float bu, float bv,
                     double cx, double cy, double cz, float cu, float cv,
                     double dx, double dy, double dz, float du, float dv,
                     int col, int light, double nx, double ny, double nz, boolean orient) {
        // Winding comes from the cross product (b-a)×(c-a). Where b equals c, as at a lathe's lower
        // apex, that product is zero, so (c-a)×(d-a) is used instead.
        if (orient) {
            double e1x = bx - ax, e1y = by - ay, e1z = bz - az;
            double e2x = cx - ax, e2y = cy - ay, e2z = cz - az;
            double crx = e1y * e2z - e1z * e2y, cry = e1z * e2x - e1x * e2z, crz = e1x * e2y - e1y * e2x;
            if (crx == 0 && cry == 0 && crz == 0) {
                e1x = cx - ax; e1y = cy - ay; e1z = cz - az;
                e2x = dx - ax; e2y = dy - ay; e2z = dz - az;
                crx = e1y * e2z - e1z * e2y; cry = e1z * e2x - e1x * e2z; crz = e1x * e2y - e1y * e2x;
            }
            // If the product is fully degenerate the dot is 0 and the vertices keep their given
            // order.
            if (crx * nx + cry * ny + crz * nz < 0) {
                // flipped: emit reversed so rasteriser back-face culling doesn't eat it
                vert(vc, ax, ay, az, au, av, col, light, nx, ny, nz);
                vert(vc, dx, dy, dz, du, dv, col, light, nx, ny, nz);
                vert(vc, cx, cy, cz, cu, cv, col, light, nx, ny, nz);
                vert(vc, bx, by, bz, bu, bv, col, light, nx, ny, nz);
                return;
            }
        }
        vert(vc, ax, ay, az, au, av, col, light, nx, ny, nz);
        vert(vc, bx, by, bz, bu, bv, col, light, nx, ny, nz);
        vert(vc, cx, cy, cz, cu, cv, col, light, nx, ny, nz);
        vert(vc, dx, dy, dz, du, dv, col, light, nx, ny, nz);
    }

    private static void quadCols(VertexConsumer vc, double ax, double ay, double az, float au, float av, int ca,
                                 double bx, double by, double bz, float bu, float bv, int cb,
                                 double cx, double cy, double cz, float cu, float cv, int cc,
                                 double dx, double dy, double dz, float du, float dv, int cd,
                                 int light, double nx, double ny, double nz) {
        vert(vc, ax, ay, az, au, av, ca, light, nx, ny, nz);
        vert(vc, bx, by, bz, bu, bv, cb, light, nx, ny, nz);
        vert(vc, cx, cy, cz, cu, cv, cc, light, nx, ny, nz);
        vert(vc, dx, dy, dz, du, dv, cd, light, nx, ny, nz);
    }

    private static void vert(VertexConsumer vc, double x, double y, double z, float u, float v,
                             int argb, int light, double nx, double ny, double nz) {
        // The pose transforms both the position and the normal, so builders work in pos-relative
        // space.
        vc.addVertex(lastPose, (float) x, (float) y, (float) z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(lastPose, (float) nx, (float) ny, (float) nz);
    }

    private static int overlay = OverlayTexture.NO_OVERLAY;

    /**
     * Grey ARGB colour with brightness factor k. Alpha is clamped to 0..255
     * rather than wrapped.
     */
    private static int shade(int a, double k) {
        // 300 becomes 255 and -5 becomes 0, so a value never spills into the colour bytes.
        a = Math.max(0, Math.min(255, a));
        int v = (int) Math.max(0, Math.min(255, 255 * k));
        return (a << 24) | (v << 16) | (v << 8) | v;
    }

    private static double frac(double v) {
        // Floor-based, so negatives wrap upward: frac(-0.3) = 0.7, and the result always lies in
        // [0, 1).
        return v - Math.floor(v);
    }
}
