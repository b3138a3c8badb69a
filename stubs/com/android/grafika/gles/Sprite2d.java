// Stand-in for grafika's 2D sprite (com.android.grafika.gles.Sprite2d): keeps the position and size
// it is given and draws nothing (colour, texture and rotation only matter to a GPU).
package com.android.grafika.gles;

/**
 * Colour, texture and rotation setters drop their arguments, where grafika's Sprite2d keeps each
 * for drawing.
 */
public class Sprite2d {
    private float scaleX = 1f, scaleY = 1f;
    private float posX, posY;

    public Sprite2d(Drawable2d drawable) {
    }

    /** Colour, opaque. */
    public void setColor(float red, float green, float blue) {
    }

    /** Colour with alpha. */
    public void setColor(float red, float green, float blue, float alpha) {
    }

    /** Size (scale of the unit shape). */
    public void setScale(float x, float y) {
        scaleX = x;
        scaleY = y;
    }

    /** Centre position. */
    public void setPosition(float x, float y) {
        posX = x;
        posY = y;
    }

    public float getPositionX() {
        return posX;
    }

    public float getPositionY() {
        return posY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    /** Texture drawn by a textured program. */
    public void setTexture(int textureId) {
    }

    /** Rotation in degrees. */
    public void setRotation(float angle) {
    }

    /** Draws the sprite textured, with the given projection. */
    public void draw(Texture2dProgram program, float[] projectionMatrix) {
    }

    /** Draws the sprite in its colour, with the given projection. */
    public void draw(FlatShadedProgram program, float[] projectionMatrix) {
    }
}
