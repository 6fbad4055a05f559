// Stand-in for Minecraft's registry (host: Minecraft): ids to values in registration order, with an optional default.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keys = new HashMap<>();
    private final T defaultValue;

    public Registry(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.byId.put(id, value);
        registry.keys.put(value, id);
        return value;
    }

    /** The value under the id, or the default for an unknown id. */
    public T get(ResourceLocation id) {
        return byId.getOrDefault(id, defaultValue);
    }

    /** The id of the value, or the default's id for an unknown value. */
    public ResourceLocation getKey(T value) {
        return keys.getOrDefault(value, keys.get(defaultValue));
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
