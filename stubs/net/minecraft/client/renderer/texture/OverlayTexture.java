// Stand-in for Minecraft's overlay texture (host: Minecraft): the no-overlay value alone.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;
}
