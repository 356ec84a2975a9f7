// Stand-in for Minecraft's StateDefinition: every combination of an owner's property values, built once.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final List<Property<?>> properties;
    private final List<S> states;
    private final Map<Map<Property<?>, Comparable<?>>, S> byValues;

    private StateDefinition(List<Property<?>> properties, List<S> states, Map<Map<Property<?>, Comparable<?>>, S> byValues) {
        this.properties = properties;
        this.states = states;
        this.byValues = byValues;
    }

    /** The first state: every property at its first value. */
    public S any() {
        return states.get(0);
    }

    public List<S> getPossibleStates() {
        return states;
    }

    public List<Property<?>> getProperties() {
        return properties;
    }

    S lookup(Map<Property<?>, Comparable<?>> values) {
        S state = byValues.get(values);
        if (state == null) {
            throw new IllegalArgumentException("no state with " + values);
        }
        return state;
    }

    public static final class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * Only a repeated name is rejected here, whereas Minecraft also requires names and value
         * names made of lower-case letters, digits and underscores, and more than one value per
         * property.
         */
        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                if (properties.stream().anyMatch(p -> p.getName().equals(property.getName()))) {
                    throw new IllegalArgumentException("duplicate property " + property.getName());
                }
                properties.add(Objects.requireNonNull(property, "property"));
            }
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
            combinations.add(new LinkedHashMap<>());
            for (Property<?> property : properties) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> partial : combinations) {
                    for (Comparable<?> value : property.getPossibleValues()) {
                        Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(partial);
                        extended.put(property, value);
                        next.add(extended);
                    }
                }
                combinations = next;
            }
            List<S> states = new ArrayList<>();
            Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();
            for (Map<Property<?>, Comparable<?>> values : combinations) {
                S state = factory.apply(owner, java.util.Collections.unmodifiableMap(values));
                states.add(state);
                byValues.put(values, state);
            }
            return new StateDefinition<>(List.copyOf(properties), List.copyOf(states), byValues);
        }
    }
}
