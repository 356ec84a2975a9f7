// Stand-in for the game's Font: every character is 6 px wide and a line is 9 px high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class Font {
    public static final int CHARACTER_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHARACTER_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text(text));
    }

    /** The longest prefix of whole characters that fits in {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fits = Math.max(0, maxWidth / CHARACTER_WIDTH);
        int count = text.codePointCount(0, text.length());
        return count <= fits ? text : text.substring(0, text.offsetByCodePoints(0, fits));
    }

    /** Wraps at spaces into lines no wider than {@code maxWidth}; a word too long is cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined) <= maxWidth) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(new FormattedCharSequence(line));
                }
                line = word;
                while (width(line) > maxWidth && maxWidth >= CHARACTER_WIDTH) {
                    String head = plainSubstrByWidth(line, maxWidth);
                    lines.add(new FormattedCharSequence(head));
                    line = line.substring(head.length());
                }
            }
            lines.add(new FormattedCharSequence(line));
        }
        return lines;
    }

    /** The plain text of a line made by {@link #split}. */
    public static String text(FormattedCharSequence sequence) {
        return sequence.text();
    }
}
