/*
 * Client-only mod entry that attaches a BloodFactoryRenderer to whichever block entity types can
 * hold the "mm" blood factory controller block. The constructor subscribes registerRenderers to
 * the renderer registration event. That method resolves the controller block, scans every
 * registered block entity type, and registers a renderer for each one that accepts the block's
 * default state. It logs each attachment and warns when the block or a matching type is absent.
 */
package dev.dorlalix.bloodfx;

import com.mojang.logging.LogUtils;

import io.ticticboom.mods.mm.controller.machine.register.MachineControllerBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.slf4j.Logger;

@Mod(value = BloodFactoryFx.MODID, dist = Dist.CLIENT)
public final class BloodFactoryFx {

    public static final String MODID = "bloodfactoryfx";
    public static final Logger LOG = LogUtils.getLogger();

    // Block id of the Blood Factory controller in the "mm" namespace.
    public static final ResourceLocation CONTROLLER_ID =
            ResourceLocation.fromNamespaceAndPath("mm", "blood_factory_controller");

    public BloodFactoryFx(IEventBus modBus) {
        // At lowest priority this listener runs after higher-priority listeners of the same event.
        modBus.addListener(EventPriority.LOWEST, this::registerRenderers);
    }

    @SuppressWarnings("unchecked")
    private void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        Block block = BuiltInRegistries.BLOCK.get(CONTROLLER_ID);
        // An unknown id resolves to air, the block registry's default, so air means the controller
        // block is not present.
        if (block == Blocks.AIR) {
            LOG.warn("[Blood Factory FX] {} is not registered; effect disabled", CONTROLLER_ID);
            return;
        }
        BlockState state = block.defaultBlockState();
        int count = 0;
        // The owning type is found by scanning, since it is not looked up by id; more than one
        // type may match, and each gets a renderer.
        for (BlockEntityType<?> type : BuiltInRegistries.BLOCK_ENTITY_TYPE) {
            if (type.isValid(state)) {
                event.registerBlockEntityRenderer((BlockEntityType<? extends MachineControllerBlockEntity>) type, ctx -> new BloodFactoryRenderer());
                count++;
                LOG.info("[Blood Factory FX] renderer attached to {}", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type));
            }
        }
        if (count == 0) {
            LOG.warn("[Blood Factory FX] no block entity type found for {}; effect disabled", CONTROLLER_ID);
        }
    }
}
