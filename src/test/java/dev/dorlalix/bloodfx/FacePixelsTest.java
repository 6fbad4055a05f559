/*
 * Checks, over 400 seeds, that a rivulet drawn by FacePixels.rivulet forms an unbroken walk down
 * its face: every pixel row must share at least one pixel column with the row above it. Each seed
 * builds a rivulet on one column, draws it into a counting consumer, and maps the face's pixels by
 * row before comparing neighbouring rows.
 */
package dev.dorlalix.bloodfx;

import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.dorlalix.bloodfx.example.BloodFactoryExample;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class FacePixelsTest {

    @Test
    void everyRowOfARivuletsWalkSharesAnEdgeWithTheRowAbove() {
        for (long seed = 1; seed <= 400; seed++) {
            // The same seed feeds both the column and the random source, so each seed's rivulet is
            // reproducible.
            FxState.Rivulet r = new FxState.Rivulet(new FxState.Column(0, 0, 0, -1, -1, seed), true, RandomSource.create(seed));
            BloodFactoryExample.Counter out = new BloodFactoryExample.Counter();
            FacePixels.rivulet(out, r, 0, 0, new Level(), BloodFactoryExample.CONTROLLER_POS, 1f);
            // Face pixels by row (the pixel's top edge, in 1/16 blocks) to their columns.
            Map<Integer, Set<Integer>> rows = new HashMap<>();
            // Vertices are read four at a time as one quad, with vertices 0 and 2 taken as
            // opposite corners.
            for (int q = 0; q < out.vertices.size(); q += 4) {
                float[] a = out.vertices.get(q), c = out.vertices.get(q + 2);
                // A quad counts only if both corners share x and that x is the face plane pushed
                // out by OFF along the normal; the 1e-6 tolerance absorbs float rounding.
                boolean onFace = a[0] == c[0] && Math.abs(a[0] - (r.plane + r.nx * FacePixels.OFF)) < 1e-6;
                if (onFace && Math.min(a[1], c[1]) >= -9f) {
                    // Rows are keyed in sixteenths: a pixel from y -6.0625 to -6.0 gives c -97
                    // plus 1 and a -96, so it fills row -96 alone.
                    for (int y = Math.round(c[1] * 16) + 1; y <= Math.round(a[1] * 16); y++) {
                        rows.computeIfAbsent(y, k -> new HashSet<>()).add(Math.round(Math.min(a[2], c[2]) * 16));
                    }
                }
            }
            // Row -96 is the top at y -6; each step compares row -96-k with the row just above it.
            for (int k = 1; k < FacePixels.ROWS; k++) {
                assertFalse(Collections.disjoint(rows.get(-96 - k), rows.get(-95 - k)), "seed " + seed + ", row " + k);
            }
        }
    }
}
