// Stand-in for Minecraft's CustomPacketPayload: a mod payload keyed by its Type's id.
package net.minecraft.network.protocol.common.custom;

import java.util.Objects;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {
        public Type {
            Objects.requireNonNull(id, "id");
        }
    }
}
