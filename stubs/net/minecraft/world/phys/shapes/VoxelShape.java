// Stand-in for Minecraft's collision shape (host: Minecraft): a full cube or nothing.
package net.minecraft.world.phys.shapes;

public record VoxelShape(boolean isEmpty) {
}
