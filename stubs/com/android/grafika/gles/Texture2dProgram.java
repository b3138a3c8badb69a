// Stand-in for com.android.grafika.gles.Texture2dProgram (grafika's textured-quad shader program): no
// shader is compiled; it hands out texture names.
package com.android.grafika.gles;

public class Texture2dProgram {
    public enum ProgramType { TEXTURE_2D, TEXTURE_EXT }

    public Texture2dProgram(ProgramType programType) {
    }

    /** Creates a texture object and returns its name. */
    public int createTextureObject() {
        return GlUtil.newTextureName();
    }

    /** Releases the program. */
    public void release() {
    }
}
