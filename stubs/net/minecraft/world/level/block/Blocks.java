// Stand-in for Minecraft's block list (host: Minecraft): air alone.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block(false, false);

    private Blocks() {
    }
}
