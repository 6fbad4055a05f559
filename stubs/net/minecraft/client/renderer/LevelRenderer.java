// Stand-in for Minecraft's level renderer (host: Minecraft): every block is lit at full brightness.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    /** Block light 15 and sky light 15, packed as the game packs them. */
    public static int getLightColor(Level level, BlockPos pos) {
        return 0xF000F0;
    }
}
