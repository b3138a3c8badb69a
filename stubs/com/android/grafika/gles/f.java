// Stand-in for grafika's 2D sprite (com.android.grafika.gles.f in the callers' naming): keeps the
// position and size it is given and draws nothing (colour, texture and rotation only matter to a GPU).
package com.android.grafika.gles;

public class f {
    private float scaleX = 1f, scaleY = 1f;
    private float posX, posY;

    public f(Drawable2d drawable) {
    }

    /** Colour, opaque. */
    public void a(float red, float green, float blue) {
    }

    /** Colour with alpha. */
    public void a(float red, float green, float blue, float alpha) {
    }

    /** Size (scale of the unit shape). */
    public void b(float x, float y) {
        scaleX = x;
        scaleY = y;
    }

    /** Centre position. */
    public void a(float x, float y) {
        posX = x;
        posY = y;
    }

    public float b() {
        return posX;
    }

    public float c() {
        return posY;
    }

    public float d() {
        return scaleX;
    }

    public float e() {
        return scaleY;
    }

    /** Texture drawn by a textured program. */
    public void a(int textureId) {
    }

    /** Rotation in degrees. */
    public void a(float angle) {
    }

    /** Draws the sprite textured, with the given projection. */
    public void a(Texture2dProgram program, float[] projectionMatrix) {
    }

    /** Draws the sprite in its colour, with the given projection. */
    public void a(d program, float[] projectionMatrix) {
    }
}
