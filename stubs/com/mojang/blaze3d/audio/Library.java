// Stand-in for the game's OpenAL library wrapper: only its channel pool names remain.
package com.mojang.blaze3d.audio;

public final class Library {
    private Library() {
    }

    /** The pool a channel comes from; the mod asks for a streaming one. */
    public enum Pool {
        STREAMING
    }
}
