// Stand-in for Minecraft's Transformation: translation, left rotation, scale and right rotation (JOML).
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        // Nulls are kept as given; Minecraft's Transformation puts identity parts in their place.
        this.translation = translation;
        this.leftRotation = leftRotation;
        this.scale = scale;
        this.rightRotation = rightRotation;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "translation (%.2f, %.2f, %.2f), scale (%.2f, %.2f, %.2f)",
                translation.x(), translation.y(), translation.z(), scale.x(), scale.y(), scale.z());
    }
}
