// Stand-in for the game's KeyEvent: the GLFW key code of a key press or release.
package net.minecraft.client.input;

public record KeyEvent(int key) {
}
