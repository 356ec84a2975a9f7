// Stand-in for Minecraft's StringRepresentable: a value with a serialized name (enum property values).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
