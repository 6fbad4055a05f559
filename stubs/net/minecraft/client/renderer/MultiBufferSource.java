// Stand-in for Minecraft's buffer source (host: Minecraft); a host supplies the implementation.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);
}
