/*
 * Defines the three activity states a speaker block can show, each serialized under its lowercase
 * name for the block-state property.
 */
package dev.dorletix.automobility.autoradio.speaker;

import net.minecraft.util.StringRepresentable;

/** Block-state representation of a speaker's visible activity. */
public enum SpeakerVisualState implements StringRepresentable {
    OFF("off"),
    READY("ready"),
    PLAYING("playing");

    private final String id;

    SpeakerVisualState(String id) {
        this.id = id;
    }

    @Override public String getSerializedName() {
        return id;
    }
}
