/*
 * Loads the mod on fresh buses three times while more is registered in between: first with no
 * controller block, then with the controller and a type that doesn't accept it, then with two
 * types that do. It checks that renderers go only to accepting types, in their registration order,
 * that a LOW-priority listener on the same bus sees no renderers yet, and that the registered
 * provider makes a BloodFactoryRenderer.
 */
package dev.dorlalix.bloodfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorlalix.bloodfx.example.BloodFactoryExample;

import io.ticticboom.mods.mm.controller.machine.register.MachineControllerBlockEntity;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own (see pom.xml), so the registries start without the controller. */
class LoadTest {

    @Test
    void attachesARendererToEveryTypeThatAcceptsTheControllerAtLowestPriority() {
        // The controller block is not in the registry yet, so no renderer may be attached.
        assertTrue(BloodFactoryExample.load().getBlockEntityRenderers().isEmpty(), "controller block not registered");

        Registry.register(BuiltInRegistries.BLOCK, BloodFactoryFx.CONTROLLER_ID, BloodFactoryExample.CONTROLLER);
        // A type holding only an unrelated block must be passed over.
        type("other", new Block(true, false));
        assertTrue(BloodFactoryExample.load().getBlockEntityRenderers().isEmpty(), "no type accepts the controller");

        BlockEntityType<?> first = type("first", BloodFactoryExample.CONTROLLER);
        // A type that accepts other blocks as well as the controller still gets the renderer.
        BlockEntityType<?> second = type("second", BloodFactoryExample.PILLAR, BloodFactoryExample.CONTROLLER);
        IEventBus modBus = BusBuilder.builder().build();
        new BloodFactoryFx(modBus);
        // An array so the listener's lambda can write the count.
        int[] seenByALowListener = {-1};
        modBus.addListener(EventPriority.LOW, EntityRenderersEvent.RegisterRenderers.class,
                e -> seenByALowListener[0] = e.getBlockEntityRenderers().size());
        EntityRenderersEvent.RegisterRenderers event = modBus.post(new EntityRenderersEvent.RegisterRenderers());

        assertEquals(List.of(first, second), List.copyOf(event.getBlockEntityRenderers().keySet()));
        // A LOW listener saw zero renderers, so the mod's listener had not yet run when it did.
        assertEquals(0, seenByALowListener[0], "the mod listens after LOW");
        // The provider here needs no real context.
        assertTrue(event.getBlockEntityRenderers().get(first).create(null) instanceof BloodFactoryRenderer);
    }

    private static BlockEntityType<?> type(String id, Block... blocks) {
        // Registers under the mm namespace with the given id and returns the registered type.
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("mm", id),
                new BlockEntityType<>(MachineControllerBlockEntity::new, blocks));
    }
}
