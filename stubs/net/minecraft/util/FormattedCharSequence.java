// Stand-in for Minecraft's FormattedCharSequence: one line of plain text (what Font.split yields).
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
