// Stand-in for the game's AbstractSliderButton: a value in [0, 1] that only player input applies.
package net.minecraft.client.gui.components;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** The player drags the slider to {@code requested}: clamped, applied when it changed, relabelled. */
    public void slideTo(double requested) {
        if (!active) {
            return;
        }
        double previous = value;
        value = Math.clamp(requested, 0.0D, 1.0D);
        if (value != previous) {
            applyValue();
        }
        updateMessage();
    }

    public double getValue() {
        return value;
    }

    @Override
    public String kind() {
        return "Slider";
    }

    @Override
    public String value() {
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
