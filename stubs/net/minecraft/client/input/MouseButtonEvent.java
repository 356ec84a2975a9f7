// Stand-in for the game's MouseButtonEvent: where the pointer was and which button changed.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
