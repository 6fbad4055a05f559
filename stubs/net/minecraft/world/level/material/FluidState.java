// Stand-in for Minecraft's fluid state (host: Minecraft): some fluid or none.
package net.minecraft.world.level.material;

public record FluidState(boolean isEmpty) {
}
