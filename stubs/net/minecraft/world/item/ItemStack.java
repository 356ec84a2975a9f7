// Stand-in for Minecraft's ItemStack: one item with its data components (stacks of one are all the host needs).
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;

public final class ItemStack implements DataComponentGetter {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR);

    private final Item item;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this.item = Objects.requireNonNull(item, "item");
    }

    public Item getItem() {
        return item;
    }

    public boolean isEmpty() {
        // Only air counts as empty because this stub has no stack count, while Minecraft also
        // treats a count of zero or less as empty.
        return item == Items.AIR;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        components.put(Objects.requireNonNull(type, "type"), Objects.requireNonNull(value, "value"));
    }

    public DataComponentMap getComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        components.forEach((type, value) -> put(builder, type, value));
        return builder.build();
    }

    public void applyComponents(DataComponentMap map) {
        map.asMap().forEach((type, value) -> components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : item + (components.isEmpty() ? "" : " " + components);
    }
}
