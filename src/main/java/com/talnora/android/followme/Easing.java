package com.talnora.android.followme;

/**
 * Easing curves for map animations: progress t in [0, 1] maps to eased progress in [0, 1].
 */
public class Easing {

    public enum EasingType {
        Quartic(4);

        final int power;

        EasingType(int power) {
            this.power = power;
        }
    }

    public enum EasingMode {
        EaseIn, EaseOut, EaseInOut
    }

    public static float Ease(float t, EasingMode mode, EasingType type) {
        switch (mode) {
            case EaseIn:
                return (float) Math.pow(t, type.power);
            case EaseOut:
                return 1 - (float) Math.pow(1 - t, type.power);
            default:
                return EaseInOut(t, type);
        }
    }

    /** Eases in over the first half and out over the second. */
    public static float EaseInOut(float t, EasingType type) {
        if (t < 0.5f) {
            return Ease(t * 2, EasingMode.EaseIn, type) / 2;
        }
        return 0.5f + Ease(t * 2 - 1, EasingMode.EaseOut, type) / 2;
    }
}
