/*
 * Simulates, per controller, a pillar of four columns 6 to 9 blocks below the controller that
 * drips and pours liquid down to a pool at the fluid ports further below. update is the single
 * driver and must be called with a rising time in seconds. It rescans the world about once a
 * second, eases the working envelope w toward 0 or 1, and records its eased value in a ring
 * buffer. It then spawns, moves and retires drops and ripples. flow, streamRadius and streamCenter
 * read that history at an emission time, so a change at the outlet travels down the stream as the
 * material falls.
 */
package dev.dorlalix.bloodfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Per-controller state of the blood factory effect: pillar geometry, the
 * smoothed working envelope and its history, seeps, ripples and live
 * droplets.
 */
final class FxState {
    // Vertical layout relative to the controller.
    static final double CORE_TOP = -6.0;
    static final double CORE_BOTTOM = -9.0;
    static final double PORT_TOP = -18.0;

    /** Fall height from the core bottom to the port top. */
    static final double FALL = CORE_BOTTOM - PORT_TOP;

    static final double G = 9.81;
    static final double V0 = 0.55; // stream speed at the outlet
    /**
     * Width in seconds of one history bucket. The longest lookback wAt needs is fallTime(FALL) ≈
     * 1.30 s, about 26 buckets, well inside the buffer.
     */
    static final double HIST_DT = 0.05;
    static final int HIST_N = 128; // ~6.4 s of history

    /**
     * Seeded from the controller position, so the same position always draws the same random
     * sequence after construction.
     */
    final RandomSource rnd;
    final long seed;
    boolean geoValid;
    /**
     * Keeps an invalid geometry from being logged again on every scan until the pillar has been
     * valid once more.
     */
    boolean loggedInvalid;
    /**
     * Corner offset of the 2x2 pillar relative to the controller; each axis is -1 or 0.
     */
    int px0;
    int pz0;
    /**
     * Set far in the past so the first update always scans.
     */
    double geoCheckT = -1e9;

    /**
     * Indexed by i*2+j. Entries stay null until the first successful scan.
     */
    final Column[] cols = new Column[4];
    final List<Rivulet> rivulets = new ArrayList<>();
    final List<Stain> stains = new ArrayList<>();
    /**
     * Negative means no update has run yet, which forces a reset on the first call.
     */
    double lastT = -1;
    /**
     * Linear envelope in [0,1]; ws() gives its eased form, which is what history and effects use.
     */
    double w;
    double lastWorkingT = -1e9;
    /**
     * Ring buffer of eased envelope values, slot = floorMod(bucket, HIST_N).
     */
    final double[] hist = new double[HIST_N];
    /**
     * Long.MIN_VALUE marks an empty buffer, and pushHistory then fills every slot.
     */
    long histBucket = Long.MIN_VALUE;

    final List<Drop> drops = new ArrayList<>();
    final List<Ripple> ripples = new ArrayList<>();

    FxState(BlockPos pos) {
        seed = pos.asLong() * 0x9E3779B97F4A7C15L;
        rnd = RandomSource.create(seed);
    }

    boolean valid() {
        return geoValid;
    }

    double ws() {
        return ease(w);
    }

    /**
     * Clamps to [0,1], then applies smoothstep. For example, ease(0.25) = 0.0625·2.5 = 0.15625,
     * while ease(0.5) stays 0.5.
     */
    static double ease(double x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    /** Advances the simulation to time t in seconds. */
    void update(Level level, BlockPos pos, boolean working, double t) {
        // Rescans when more than a second has passed since the last check, or when time has gone
        // back before it.
        if (t - geoCheckT > 1.0 || t < geoCheckT) {
            scan(level, pos);
            geoCheckT = t;
        }
        if (working) {
            lastWorkingT = t;
        }
        // Snaps state on the first call, after a gap over 2 s, or when time goes back more than
        // 0.01 s. Smaller backward jitter falls through to the dt <= 0 return and is ignored.
        boolean reset = lastT < 0 || t - lastT > 2.0 || t < lastT - 0.01;
        if (reset) {
            reset(working, t);
            return;
        }
        double dt = t - lastT;
        if (dt <= 0) {
            return;
        }
        lastT = t;

        // The target stays on for 1.25 s after work stops. A full rise then takes 2.4 s and a full
        // fall 3.6 s.
        boolean target = working || t - lastWorkingT < 1.25;
        if (target) {
            w = Math.min(1, w + dt / 2.4);
        } else {
            w = Math.max(0, w - dt / 3.6);
        }
        // History keeps advancing while the geometry is invalid, so the envelope is current when
        // the pillar reappears.
        pushHistory(t);

        if (!geoValid) {
            return;
        }
        double ws = ws();

        for (Column c : cols) {
            if (!c.coreSolid) {
                continue;
            }

            // Idle drips: a bead grows at the column's idle rate, slowed while
            // working, and falls once it passes its threshold.
            double rate = c.idleRate * (0.75 + 0.5 * vnoise(t * 0.07, c.seed + 5));
            // At full ws the bead grows at only 15% of its idle rate.
            c.bead += dt * rate * (1 - 0.85 * ws);
            // Without a clear stream path the bead still resets, but no drop is spawned.
            if (c.bead >= c.beadThr) {
                if (c.streamClear) {
                    double size = 0.036 + 0.012 * rnd.nextDouble();
                    // Starts 0.05 below the core bottom, moving down at 0.25, with a size of
                    // 0.036–0.048.
                    drops.add(new Drop(t, c.dripX(), CORE_BOTTOM - 0.05, c.dripZ(), 0.25, 0, 0, size, c));
                }
                c.bead = 0.04;
                c.beadThr = 0.85 + 0.3 * rnd.nextDouble();
            }

            // Occasional droplets breaking off the stream at a random depth.
            if (c.streamClear && ws > 0.3 && t >= c.nextBreakT) {
                // Depth is 1.5–7 blocks. te is when the material now at that depth left the
                // outlet. For d = 4, speedAt ≈ 8.876 and fallTime ≈ 0.849 s. So the break needs
                // flow above 0.25 about 0.85 s ago, and the drop starts at 0.92·8.876 ≈ 8.17.
                double d = 1.5 + 5.5 * rnd.nextDouble();
                double te = t - fallTime(d);
                if (flow(c, te) > 0.25) {
                    double ang = rnd.nextDouble() * Math.PI * 2;
                    double sp = 0.05 + 0.1 * rnd.nextDouble();
                    double[] p = streamCenter(c, d, te, t);
                    double r = streamRadius(c, d, te);
                    // Placed on the stream surface at a random angle, with a small outward
                    // horizontal speed of 0.05–0.15.
                    drops.add(new Drop(t, p[0] + Math.cos(ang) * r, CORE_BOTTOM - d, p[1] + Math.sin(ang) * r,
                            speedAt(d) * 0.92, Math.cos(ang) * sp, Math.sin(ang) * sp, 0.018 + 0.012 * rnd.nextDouble(), c));
                }
                // The interval shrinks with ws. At ws = 1 it is 0.45–2.35 s; just above 0.3 it is
                // about 3.3 times longer.
                c.nextBreakT = t + (0.45 + 1.9 * rnd.nextDouble()) / Math.max(ws, 0.3);
            }

            // Pool inflow is the flow emitted one full fall time (≈1.30 s) ago, so the pool lags
            // the outlet.
            double inflow = c.streamClear ? flow(c, t - fallTime(FALL)) : 0;
            if (c.poolClear) {
                // Fills toward 1 and drains in proportion to its level. At steady inflow q = 1 it
                // settles near 0.55/(0.55+0.16) ≈ 0.775. The clamp keeps a floor of 0.035.
                c.pool += dt * (0.55 * inflow * (1 - c.pool) - 0.16 * c.pool);
                c.pool = Math.max(0.035, Math.min(1, c.pool));
                // Ripples from the stream are spaced 0.16–0.38 s apart.
                if (inflow > 0.15 && t >= c.nextRippleT) {

                    addRipple(t, c.dripX(), c.dripZ(), 0.35 + 0.4 * Math.min(1, inflow), c);
                    c.nextRippleT = t + 0.16 + 0.22 * rnd.nextDouble();
                }
            }
        }

        // Iterates backwards so remove(i) does not skip the next element.
        for (int i = drops.size() - 1; i >= 0; i--) {
            Drop d = drops.get(i);
            if (d.y(t) <= PORT_TOP + 0.01) {
                Column c = d.col;
                if (c.poolClear) {
                    // A drop of size 0.04 adds 12% of the remaining headroom. Drops over a blocked
                    // pool just vanish.
                    c.pool = Math.min(1, c.pool + 0.12 * (d.size / 0.04) * (1 - c.pool));
                    addRipple(t, d.x(t), d.z(t), 0.55 + 0.4 * (d.size / 0.045), c);
                }
                drops.remove(i);
            }
        }
        // Drops are appended in spawn order, so this trims the oldest first.
        while (drops.size() > 48) {
            drops.remove(0);
        }
        ripples.removeIf(r -> t - r.t0 > Ripple.LIFE);
    }

    void addRipple(double t, double x, double z, double strength, Column c) {
        // Past 32 live ripples, new ones are dropped.
        if (ripples.size() < 32) {
            ripples.add(new Ripple(t, x, z, strength, c));
        }
    }

    /**
     * Unlike update, this jumps w straight to 0 or 1. It also refills the whole history from the
     * current value via the sentinel.
     */
    private void reset(boolean working, double t) {
        lastT = t;
        w = working ? 1 : 0;
        if (working) {
            lastWorkingT = t;
        }
        histBucket = Long.MIN_VALUE;
        pushHistory(t);
        drops.clear();
        ripples.clear();
        for (Column c : cols) {
            // Columns are still null before the first successful scan.
            if (c == null) {
                continue;
            }
            c.bead = rnd.nextDouble() * 0.8;
            c.beadThr = 0.85 + 0.3 * rnd.nextDouble();
            // The working start value sits near the pool's steady level of about 0.775.
            c.pool = working ? 0.72 : 0.06;
            c.nextBreakT = t + rnd.nextDouble();
        }
    }

    /** Writes W(k·HIST_DT), interpolating buckets the loop never stored. */
    private void pushHistory(double t) {
        // Bucket index of t. When t is still in the stored bucket, the interpolation loop is empty
        // and the bucket is just overwritten.
        long b = (long) Math.floor(t / HIST_DT);
        double v = ws();
        // On an empty buffer, or a gap longer than the buffer, the whole history takes the current
        // value.
        if (histBucket == Long.MIN_VALUE || b - histBucket > HIST_N) {
            for (int i = 0; i < HIST_N; i++) {
                hist[i] = v;
            }
        } else {
            double prev = hist[Math.floorMod(histBucket, HIST_N)];
            for (long k = histBucket + 1; k < b; k++) {
                // Buckets skipped by a long frame get a linear ramp. For example, 0.2 stored at
                // bucket 10 and 0.8 now at bucket 13 write 0.4 and 0.6 into buckets 11 and 12.
                hist[Math.floorMod(k, HIST_N)] = prev + (v - prev) * (k - histBucket) / (b - histBucket);
            }
        }
        hist[Math.floorMod(b, HIST_N)] = v;
        histBucket = b;
    }

    /** W at a past moment, linearly interpolated between stored buckets. */
    double wAt(double te) {
        double fb = te / HIST_DT;
        long b = (long) Math.floor(fb);
        if (b >= histBucket) {
            // Uses the live value rather than the stored one, so the newest moment matches ws
            // exactly.
            return ws(); // at or after the newest bucket
        }
        if (histBucket - b >= HIST_N - 1) {
            // Older than the buffer holds: returns the oldest slot, the one right after the newest
            // in ring order.
            return hist[Math.floorMod(histBucket + 1, HIST_N)];
        }
        double f = fb - b;
        double a = hist[Math.floorMod(b, HIST_N)];
        // Interpolating toward the newest bucket uses the live value, as the first branch does.
        double c = b + 1 >= histBucket ? ws() : hist[Math.floorMod(b + 1, HIST_N)];
        return a + (c - a) * f;
    }

    /**
     * Stream flow at emission time te: the past working envelope times noise,
     * gated on and off, plus a rare trickle while idle.
     */
    double flow(Column c, double te) {
        double wh = wAt(te);
        // vnoise lies in [0,1), so this factor ranges from about 0.52 to 1.0.
        double n = 0.6 + 0.32 * vnoise(te * 0.55, c.seed) + 0.16 * (vnoise(te * 2.3, c.seed + 1) - 0.5);
        double g = vnoise(te * 0.8, c.seed + 2);
        // The stream is fully off while the gate noise is below 0.10 and fully on from 0.19, with
        // a short ramp between.
        double gate = clamp((g - 0.10) / 0.09);
        double work = wh * n * gate;
        double tr = vnoise(te * 0.085, c.seed + 3);
        // The trickle appears only when its noise exceeds 0.84, reaches 0.2 at 0.89, and fades out
        // as the past envelope rises.
        double trickle = (1 - wh) * 0.2 * clamp((tr - 0.84) / 0.05);
        return work + trickle;
    }

    /** Time to fall the distance d starting at speed V0. */
    static double fallTime(double d) {
        // Solves d = V0·t + G·t²/2 for t. fallTime(FALL) = (13.30 − 0.55)/9.81 ≈ 1.30 s.
        return (Math.sqrt(V0 * V0 + 2 * G * d) - V0) / G;
    }

    static double speedAt(double d) {
        return Math.sqrt(V0 * V0 + 2 * G * d);
    }

    /**
     * Stream radius at depth d for material emitted at te: flaring just below
     * the outlet, thinning as the speed grows with √(V0²+2Gd), and breaking up
     * into beads below the break-up depth.
     */
    double streamRadius(Column c, double d, double te) {
        double q = flow(c, te);
        // Zero at flow 0.07 or less and 1 at flow 1. The square root widens thin flows quickly.
        double shape = Math.sqrt(Math.max(0, (q - 0.07) / 0.93));
        if (shape <= 0) {
            return 0;
        }
        // Slows thinning with a small exponent. At the pool (d = 9) this gives (0.55/13.30)^0.18 ≈
        // 0.56.
        double thin = Math.pow(V0 / speedAt(d), 0.18);
        double vari = 1 + 0.22 * Math.pow(d / FALL, 1.2)
                * Math.sin(te * Math.PI * 2 * 5.3 + c.phase);
        // Widens by up to 55% at the outlet, fading to none by depth 0.14.
        double flare = d < 0.14 ? 1 + 0.55 * (1 - d / 0.14) : 1;
        // The break-up starts between 2.2 and 7.0 blocks, deeper for stronger flow, then blends
        // into beads over the next 1.6 blocks.
        double breakAt = 2.2 + 3.6 * Math.min(1, q) + 1.2 * vnoise(te * 0.3, c.seed + 9);
        double k = clamp((d - breakAt) / 1.6);
        if (k > 0) {
            double pulse = 0.5 + 0.5 * Math.sin(te * Math.PI * 2 * 13 + c.phase * 3 + 0.8 * Math.sin(te * 3.1));
            double bead = clamp((pulse - 0.28) / 0.3);
            // Smoothstep, scaled by 1.22 so bead crests swell past the plain radius.
            bead = bead * bead * (3 - 2 * bead) * 1.22;
            vari *= (1 - k) + k * bead;
        }
        return Math.max(0, 0.085 * shape * thin * vari * flare);
    }

    /**
     * Lateral stream centerline: two-octave meander whose amplitude grows
     * toward the pool, plus a slow sway.
     */
    double[] streamCenter(Column c, double d, double te, double t) {
        double k = d / FALL;
        // Meander amplitude grows from 0.003 at the outlet to 0.023 at the pool.
        double a = 0.003 + 0.02 * k * k;
        double wx = 0.6 * Math.sin(te * 2.7 + c.phase) + 0.4 * Math.sin(te * 6.1 + c.phase * 1.7);
        double wz = 0.6 * Math.cos(te * 2.3 + c.phase * 0.6) + 0.4 * Math.sin(te * 5.3 + c.phase * 2.3);
        // Sway uses the current time while the meander uses the emission time. The meander
        // therefore travels down with the material, while the sway swings the whole stream at
        // once.
        double sway = 0.006 * k * Math.sin(t * 0.37 + c.phase);
        return new double[]{c.dripX() + a * wx + sway, c.dripZ() + a * wz + sway * 0.6};
    }

    /**
     * Finds the 2x2 fluid ports 19 blocks below the controller and checks
     * which columns, streams, pools, rivulets and stains are unobstructed.
     */
    private void scan(Level level, BlockPos pos) {
        // Integer.MIN_VALUE marks that no port square has been found yet.
        int fx = Integer.MIN_VALUE;
        int fz = 0;
        // Tries the four 2x2 squares that contain the controller's column, in the order (-1,-1),
        // (-1,0), (0,-1), (0,0); the first all-port square wins.
        outer:
        for (int ox = -1; ox <= 0; ox++) {
            for (int oz = -1; oz <= 0; oz++) {
                boolean all = true;
                for (int i = 0; i < 2 && all; i++) {
                    for (int j = 0; j < 2 && all; j++) {
                        all = isFluidPort(level.getBlockState(pos.offset(ox + i, -19, oz + j)));
                    }
                }
                if (all) {
                    fx = ox;
                    fz = oz;
                    break outer;
                }
            }
        }
        if (fx == Integer.MIN_VALUE) {
            // Logs once while geometry has never been valid, and again on each change from valid
            // to invalid.
            if (geoValid || !loggedInvalid) {
                BloodFactoryFx.LOG.info(
                    "[Blood Factory FX] {}: no 2x2 fluid output ports found 19 blocks below the controller; effect hidden",
                    pos.toShortString()
                );
                loggedInvalid = true;
            }
            geoValid = false;
            return;
        }
        // A new or moved pillar recreates all columns, which drops their bead and pool state.
        boolean rebuild = !geoValid || fx != px0 || fz != pz0;
        if (rebuild) {
            BloodFactoryFx.LOG.debug("[Blood Factory FX] {}: pillar corner offset {},{}", pos.toShortString(), fx, fz);
        }
        px0 = fx;
        pz0 = fz;
        geoValid = true;

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                int idx = i * 2 + j;
                if (rebuild || cols[idx] == null) {
                    cols[idx] = new Column(idx, i, j, px0, pz0, seed);
                }
                Column c = cols[idx];
                int x = px0 + i;
                int z = pz0 + j;

                // The core cell is at y = -9; the stream path runs from -10 to -18, and the pool
                // cell is the one at -18.
                c.coreSolid = !level.getBlockState(pos.offset(x, -9, z)).isAir();

                boolean clear = true;
                for (int y = -10; y >= -18; y--) {
                    if (!passable(level, pos.offset(x, y, z))) {
                        clear = false;
                        break;
                    }
                }
                c.streamClear = clear;
                c.poolClear = passable(level, pos.offset(x, -18, z));
            }
        }

        // Seeps are placed anew only when the pillar moves; exposure is rechecked on every scan.
        if (rebuild) {
            buildSeeps();
        }
        for (Rivulet r : rivulets) {
            // A rivulet shows only if its column core is solid and, at each of y = -7 to -9, its
            // own cell is not air and the outward neighbour is passable.
            boolean ok = r.col.coreSolid;
            for (int y = -7; y >= -9 && ok; y--) {
                BlockPos front = pos.offset(r.cellX + r.nx, y, r.cellZ + r.nz);
                ok = passable(level, front) && !level.getBlockState(pos.offset(r.cellX, y, r.cellZ)).isAir();
            }
            r.exposed = ok;
            r.ringAbove = !level.getBlockState(pos.offset(r.cellX + r.nx, -6, r.cellZ + r.nz)).isAir();
        }
        for (Stain s : stains) {
            s.exposed = s.check(level, pos);
        }
    }

    /** Air, or a block without collision shape and without fluid. */
    private static boolean passable(Level level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        // && binds tighter than ||, so this reads as air, or no collision shape and no fluid.
        return s.isAir() || s.getCollisionShape(level, p).isEmpty() && s.getFluidState().isEmpty();
    }

    private static boolean isFluidPort(BlockState s) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(s.getBlock());
        // Matches blocks in the "mm" namespace whose path contains "fluid_port".
        return id.getNamespace().equals("mm") && id.getPath().contains("fluid_port");
    }

    /** Seeded placement of a rivulet or a stain on each outer face of every column. */
    private void buildSeeps() {
        rivulets.clear();
        stains.clear();
        // A separate generator seeded from the position keeps the layout repeatable and
        // independent of the draws already taken from rnd.
        RandomSource r = RandomSource.create(seed ^ 0x5DEECE66DL);
        for (Column c : cols) {
            // Each outer face gets a rivulet with probability 0.6. In the 16% case with none, one
            // face is forced on, so every column has at least one rivulet.
            boolean xOn = r.nextFloat() < 0.60;
            boolean zOn = r.nextFloat() < 0.60;
            if (!xOn && !zOn) {
                if (r.nextBoolean()) {
                    xOn = true;
                } else {
                    zOn = true;
                }
            }
            if (xOn) {
                rivulets.add(new Rivulet(c, true, r));
            }
            if (zOn) {
                rivulets.add(new Rivulet(c, false, r));
            }
            // Faces without a rivulet get a stain.
            if (!xOn) {
                stains.add(Stain.seam(c, true, r));
            }
            if (!zOn) {
                stains.add(Stain.seam(c, false, r));
            }
        }
    }

    // ---- 1-D value noise ------------------------------------------------------

    static double hash(long i, long s) {
        // Mixes the index and seed with multiply and xor-shift steps. The top 53 bits then give a
        // value in [0,1).
        long n = i * 7146057691288625177L + s * 0x9E3779B97F4A7C15L;
        n ^= n >>> 31;
        n *= 0xBF58476D1CE4E5B9L;
        n ^= n >>> 29;
        return (n >>> 11) * 0x1p-53;
    }

    static double vnoise(double x, long s) {
        // Smoothstep interpolation between hashed values at neighbouring integers gives continuous
        // noise in [0,1).
        long i = (long) Math.floor(x);
        double f = x - i;
        f = f * f * (3 - 2 * f);
        double a = hash(i, s), b = hash(i + 1, s);
        return a + (b - a) * f;
    }

    static double clamp(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    // ---- data -----------------------------------------------------------------

    /** A ballistic droplet falling from its start point under gravity. */
    static final class Drop {

        final double t0;
        final double x0;
        final double y0;
        final double z0;
        final double vy0;
        final double vx;
        final double vz;
        final double size;
        final Column col;

        Drop(double t0, double x0, double y0, double z0, double vy0, double vx, double vz, double size, Column col) {
            this.t0 = t0;
            this.x0 = x0;
            this.y0 = y0;
            this.z0 = z0;
            this.vy0 = vy0;
            this.vx = vx;
            this.vz = vz;
            this.size = size;
            this.col = col;
        }

        /**
         * Clamped so a drop queried before its start time stays at its start point.
         */
        double age(double t) {
            return Math.max(0, t - t0);
        }

        double y(double t) {
            double a = age(t);
            // vy0 is a downward speed, so y only decreases.
            return y0 - vy0 * a - 0.5 * G * a * a;
        }

        double x(double t) {
            return x0 + vx * age(t);
        }

        double z(double t) {
            return z0 + vz * age(t);
        }

        double speed(double t) {
            return vy0 + G * age(t);
        }
    }

    static final class Ripple {

        /**
         * Lifetime in seconds; update removes older ripples.
         */
        static final double LIFE = 0.55;
        final double t0;
        final double x;
        final double z;
        final double strength;
        final Column col;

        Ripple(double t0, double x, double z, double strength, Column col) {
            this.t0 = t0;
            this.x = x;
            this.z = z;
            this.strength = strength;
            this.col = col;
        }
    }

    /**
     * One rivulet down an outer face of a column's core cell. {@code xFace}
     * means the face normal points along X and the position {@code u} runs
     * along Z; otherwise the other way round. {@code phase} staggers
     * otherwise identical rivulets.
     */
    static final class Rivulet {

        final Column col;
        final boolean xFace;
        final int nx;
        final int nz;
        final int cellX;
        final int cellZ;
        final double plane;  // x (xFace) or z coordinate of the face plane
        final double uCenter; // drip position along the face
        final double u0;      // start position along the face
        final double width;
        final double phase;
        final double speed;
        boolean exposed;
        boolean ringAbove;

        Rivulet(Column c, boolean xFace, RandomSource r) {
            col = c;
            this.xFace = xFace;
            // floor(cx) gives px0+i, the column's block relative to the controller.
            cellX = (int) Math.floor(c.cx);
            cellZ = (int) Math.floor(c.cz);
            if (xFace) {
                // A column at i = 0 is on the -X side, so its outer face is the cell's low X edge;
                // at i = 1 it is the high edge.
                nx = c.i == 0 ? -1 : 1;
                nz = 0;
                plane = c.i == 0 ? cellX : cellX + 1;
                uCenter = c.dripZ();
            } else {
                nz = c.j == 0 ? -1 : 1;
                nx = 0;
                plane = c.j == 0 ? cellZ : cellZ + 1;
                uCenter = c.dripX();
            }
            // The start offset lies within ±0.15 of the drip position.
            u0 = uCenter + (r.nextDouble() - 0.5) * 0.30;
            width = 0.075 + 0.035 * r.nextDouble();
            phase = r.nextDouble();
            speed = 0.8 + 0.4 * r.nextDouble();
        }
    }

    /**
     * One stain on an outer face of a column's core cell. Exposed only while
     * its cell is not air and the outward neighbour is passable
     * ({@link #check}).
     */
    static final class Stain {

        final Column col;
        final boolean xFace;
        final int nx;
        final int nz;
        final int cellX;
        final int cellZ;
        final double plane;
        final double u;
        final double y;
        final double len;
        final double phase;
        boolean exposed;

        private Stain(Column c, boolean xFace, double u, double y, double len, double phase) {
            col = c;
            this.xFace = xFace;
            cellX = (int) Math.floor(c.cx);
            cellZ = (int) Math.floor(c.cz);
            if (xFace) {
                nx = c.i == 0 ? -1 : 1;
                nz = 0;
                plane = c.i == 0 ? cellX : cellX + 1;
            } else {
                nz = c.j == 0 ? -1 : 1;
                nx = 0;
                plane = c.j == 0 ? cellZ : cellZ + 1;
            }
            this.u = u;
            this.y = y;
            this.len = len;
            this.phase = phase;
        }

        /** Stain at a random height and offset along one face of the column. */
        static Stain seam(Column c, boolean xFace, RandomSource r) {
            double base = xFace ? c.cz : c.cx;
            // y is -7 with probability 1/2, and -8 or -6 with 1/4 each.
            double y = r.nextBoolean() ? -7 : (r.nextBoolean() ? -8 : -6);
            // The offset lies within ±0.25 of the column centre; len is 0.20–0.55.
            return new Stain(c, xFace, base + (r.nextDouble() - 0.5) * 0.5, y, 0.20 + 0.35 * r.nextDouble(), r.nextDouble());
        }

        boolean check(Level level, BlockPos pos) {
            // The small offset picks the block below the height line. For example, y = -7 gives
            // floor(-7.001) = -8.
            int by = (int) Math.floor(y - 0.001);
            return !level.getBlockState(pos.offset(cellX, by, cellZ)).isAir()
                && passable(level, pos.offset(cellX + nx, by, cellZ + nz));
        }
    }

    /** One of the four columns of the 2x2 pillar. */
    static final class Column {

        final int idx;
        final int i;
        final int j;
        final double cx; // column centerline, relative to the controller
        final double cz;
        final double ox; // drip point offset within the column
        final double oz;
        final long seed;
        final double phase;
        final double idleRate; // idle bead rate per second

        boolean coreSolid;
        boolean streamClear;
        boolean poolClear;

        double bead;
        double beadThr = 1;
        double pool = 0.05;
        double nextBreakT;
        double nextRippleT;

        Column(int idx, int i, int j, int px0, int pz0, long mseed) {
            this.idx = idx;
            this.i = i;
            this.j = j;
            cx = px0 + i + 0.5;
            cz = pz0 + j + 0.5;
            // Each column gets its own noise seed, spaced 7919 apart by index.
            seed = mseed + idx * 7919L;
            phase = hash(idx, mseed) * Math.PI * 2;
            // Drip point offsets stay within ±0.04 of the column centre.
            ox = (hash(idx + 11, mseed) - 0.5) * 0.08;
            oz = (hash(idx + 23, mseed) - 0.5) * 0.08;
            // One bead per 3.6–6.8 s before update's noise factor of 0.75–1.25 and the working
            // slowdown.
            idleRate = 1 / (3.6 + 3.2 * hash(idx + 37, mseed));
        }

        double dripX() {
            return cx + ox;
        }

        double dripZ() {
            return cz + oz;
        }
    }
}
