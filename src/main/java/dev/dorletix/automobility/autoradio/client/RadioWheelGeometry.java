/*
 * Lays out radio wheel slots evenly on a circle and maps a pointer position back to a slot index.
 * Both use the same start angle, straight up, and go clockwise in screen coordinates where y grows
 * downward. This makes slot i from slots the one that indexForPointer returns for a pointer in its
 * direction.
 */
package dev.dorletix.automobility.autoradio.client;

import java.util.ArrayList;
import java.util.List;

/** Pure, Minecraft-independent polar layout used by the radio wheel. */
public final class RadioWheelGeometry {
	private static final double START_ANGLE = -Math.PI / 2D;

	private RadioWheelGeometry() {
	}

	public static List<Slot> slots(
			final int count,
			final int centerX,
			final int centerY,
			final int radius
	) {
		if (count <= 0) throw new IllegalArgumentException("count must be positive");
		if (radius < 0) throw new IllegalArgumentException("radius must be non-negative");
		ArrayList<Slot> slots = new ArrayList<>(count);
		// For example, 4 slots of radius 50 around (100,100) land at (100,50), (150,100),
		// (100,150) and (50,100).
		double step = Math.PI * 2D / count;
		for (int index = 0; index < count; index++) {
			double angle = START_ANGLE + step * index;
			slots.add(new Slot(
					centerX + (int) Math.round(Math.cos(angle) * radius),
					centerY + (int) Math.round(Math.sin(angle) * radius)
			));
		}
		return List.copyOf(slots);
	}

	public static int indexForPointer(
			final double mouseX,
			final double mouseY,
			final int centerX,
			final int centerY,
			final int count,
			final int deadZoneRadius,
			final int fallbackIndex
	) {
		if (count <= 0) throw new IllegalArgumentException("count must be positive");
		int fallback = Math.clamp(fallbackIndex, 0, count - 1);
		double dx = mouseX - centerX;
		double dy = mouseY - centerY;
		// Inside the dead zone the pointer picks no direction, so the clamped fallback is
		// returned.
		if (dx * dx + dy * dy < (double) deadZoneRadius * deadZoneRadius) return fallback;
		double step = Math.PI * 2D / count;
		// The angle is measured from the top. Adding half a step gives each slot a wedge centred
		// on it, and % count folds the last half-wedge back to slot 0. For example, with 4 slots a
		// pointer straight left gives 3π/2 + π/4 over π/2 = 3.5, so slot 3.
		double relative = normalize(Math.atan2(dy, dx) - START_ANGLE);
		return (int) Math.floor((relative + step / 2D) / step) % count;
	}

	/**
	 * Maps any angle into 0..2π, since Java's % keeps the sign of the dividend.
	 */
	private static double normalize(final double angle) {
		double full = Math.PI * 2D;
		double normalized = angle % full;
		return normalized < 0D ? normalized + full : normalized;
	}

	public record Slot(int centerX, int centerY) {
	}
}
