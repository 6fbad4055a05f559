/*
 * Example start: does the hosts' part on their stand-ins and no more. It registers what Modular
 * Machinery Reborn would, loads the mod on the real event bus as NeoForge's loader does, builds the
 * world of a formed blood factory, then runs the game loop and prints what the mod drew.
 * Arguments: the controller state (default WORKING), the seconds (default 10) and the camera's
 * distance from the effect's centre in blocks (default 20).
 */
package dev.dorlalix.bloodfx.example;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dorlalix.bloodfx.BloodFactoryFx;

import io.ticticboom.mods.mm.controller.machine.register.ControllerState;
import io.ticticboom.mods.mm.controller.machine.register.MachineControllerBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class BloodFactoryExample {

    public static final BlockPos CONTROLLER_POS = new BlockPos(0, 64, 0);
    public static final Block CONTROLLER = new Block(true, false, ControllerState.PROPERTY);
    public static final Block FLUID_PORT = new Block(true, false);
    public static final Block PILLAR = new Block(true, false);
    public static final BlockEntityType<MachineControllerBlockEntity> CONTROLLER_TYPE =
            new BlockEntityType<>(MachineControllerBlockEntity::new, CONTROLLER);

    private BloodFactoryExample() {
    }

    public static void main(String[] args) {
        ControllerState state = ControllerState.valueOf(args.length > 0 ? args[0] : "WORKING");
        int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 10;
        double distance = args.length > 2 ? Double.parseDouble(args[2]) : 20;

        register();
        EntityRenderersEvent.RegisterRenderers event = load();
        Level level = new Level();
        MachineControllerBlockEntity be = build(level, state);
        BlockEntityRenderer<MachineControllerBlockEntity> renderer = renderer(event);
        placeCamera(distance);
        Buffers buffers = new Buffers();
        tick(renderer, be, seconds * 20, buffers);

        for (BlockEntityType<?> type : event.getBlockEntityRenderers().keySet()) {
            System.out.println("renderer attached to " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type));
        }
        System.out.println("shouldRenderOffScreen: " + renderer.shouldRenderOffScreen(be));
        System.out.println("render bounding box: " + renderer.getRenderBoundingBox(be));
        System.out.println(state + " for " + seconds + " s, camera " + distance + " blocks from the effect's centre:");
        if (buffers.byType.isEmpty()) {
            System.out.println("  nothing drawn");
        }
        buffers.byType.forEach((type, c) -> System.out.println("  " + type.kind() + " " + type.texture()
                + ": " + c.vertices.size() + " vertices, highest alpha " + c.maxAlpha));
    }

    /** Registers what Modular Machinery Reborn would: the controller, its block entity type, a fluid port and a pillar block. */
    public static void register() {
        Registry.register(BuiltInRegistries.BLOCK, BloodFactoryFx.CONTROLLER_ID, CONTROLLER);
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("mm", "fluid_port_output"), FLUID_PORT);
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", "stone"), PILLAR);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, BloodFactoryFx.CONTROLLER_ID, CONTROLLER_TYPE);
    }

    /** As the loader does: a mod bus, the mod constructed on it, and the renderer registration posted. */
    public static EntityRenderersEvent.RegisterRenderers load() {
        IEventBus modBus = BusBuilder.builder().build();
        new BloodFactoryFx(modBus);
        return modBus.post(new EntityRenderersEvent.RegisterRenderers());
    }

    /** The renderer for the controller's type, made through the provider that the mod registered. */
    @SuppressWarnings("unchecked")
    public static BlockEntityRenderer<MachineControllerBlockEntity> renderer(EntityRenderersEvent.RegisterRenderers event) {
        return ((BlockEntityRendererProvider<MachineControllerBlockEntity>) event.getBlockEntityRenderers().get(CONTROLLER_TYPE))
                .create(new BlockEntityRendererProvider.Context());
    }

    /**
     * The controller at (0, 64, 0) in the given state with its block entity, the four fluid ports at
     * y 45 under the square with corner (-1, -1), and the pillar from y 55 to 58 over them.
     */
    public static MachineControllerBlockEntity build(Level level, ControllerState state) {
        MachineControllerBlockEntity be = CONTROLLER_TYPE.create(CONTROLLER_POS, CONTROLLER.defaultBlockState());
        level.setBlockEntity(be);
        level.setBlock(CONTROLLER_POS, CONTROLLER.defaultBlockState().setValue(ControllerState.PROPERTY, state));
        for (int x = -1; x <= 0; x++) {
            for (int z = -1; z <= 0; z++) {
                level.setBlock(CONTROLLER_POS.offset(x, -19, z), FLUID_PORT.defaultBlockState());
                for (int y = -9; y <= -6; y++) {
                    level.setBlock(CONTROLLER_POS.offset(x, y, z), PILLAR.defaultBlockState());
                }
            }
        }
        return be;
    }

    /** Places the camera the given distance east of the effect's centre, 13 blocks below the controller. */
    public static void placeCamera(double distance) {
        Minecraft.getInstance().gameRenderer.getMainCamera().setPosition(new Vec3(0.5 + distance, 51, 0.5));
    }

    /** The game loop: each tick advances game time by one and renders the controller. */
    public static void tick(BlockEntityRenderer<MachineControllerBlockEntity> renderer, MachineControllerBlockEntity be,
                            int ticks, MultiBufferSource buffers) {
        Level level = be.getLevel();
        for (int i = 0; i < ticks; i++) {
            level.setGameTime(level.getGameTime() + 1);
            renderer.render(be, 0f, new PoseStack(), buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
        }
    }

    /** One counting consumer per RenderType, as a host keeps one buffer per type. */
    public static final class Buffers implements MultiBufferSource {
        public final Map<RenderType, Counter> byType = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return byType.computeIfAbsent(type, k -> new Counter());
        }
    }

    /** Keeps each vertex as {x, y, z, alpha}, and the highest alpha seen. */
    public static final class Counter implements VertexConsumer {
        public final List<float[]> vertices = new ArrayList<>();
        public int maxAlpha;

        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            vertices.add(new float[]{x, y, z, 0});
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            int alpha = argb >>> 24;
            vertices.get(vertices.size() - 1)[3] = alpha;
            maxAlpha = Math.max(maxAlpha, alpha);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            return this;
        }
    }
}
