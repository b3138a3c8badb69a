// Stand-in for com.android.grafika.gles.Drawable2d (grafika's GL vertex-array shapes): a plain shape
// tag, nothing is uploaded to a GPU.
package com.android.grafika.gles;

public class Drawable2d {
    public enum Prefab { RECTANGLE }

    public Drawable2d(Prefab prefab) {
    }
}
