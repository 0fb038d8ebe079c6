package com.fennolor.art.studio.text;

import android.graphics.Matrix;

/**
 * A decoration's placement on screen.
 */
public class DecorMatrix extends Matrix {

    public DecorMatrix() {
    }

    /**
     * Copies the values of src; later changes to src do not reach it.
     */
    public DecorMatrix(Matrix src) {
        super(src);
    }
}
