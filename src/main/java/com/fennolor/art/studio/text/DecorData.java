package com.fennolor.art.studio.text;

import android.graphics.Matrix;

/**
 * Where a decoration (sticker or text) is: its matrix on screen and, once it has been moved, the
 * same placement relative to the photo, so that it can follow the photo when the photo moves.
 */
public class DecorData {
    /**
     * Identity until placed. A placement that is exactly identity reads as unplaced.
     */
    private final DecorMatrix matrix = new DecorMatrix();
    private final Matrix baseMatrix = new Matrix();
    private DecorMatrix decorMatrix;

    /** The matrix on screen; identity until the decoration is placed. */
    public Matrix getMatrix() {
        return matrix;
    }

    public boolean isDefaultMatrix() {
        return matrix.isIdentity();
    }

    /** The matrix on screen when the placement was last taken relative to the photo; null before. */
    public DecorMatrix getDecorMatrix() {
        return decorMatrix;
    }

    /** The placement relative to the photo: followed by the photo's matrix it gives the one on screen. */
    public Matrix getBaseMatrix() {
        return baseMatrix;
    }

    /** Takes the current placement relative to the photo's matrix. */
    public void applyMatrix(Matrix imageMatrix) {
        // A copy of the on-screen matrix at this moment.
        decorMatrix = new DecorMatrix(matrix);
        Matrix inverse = new Matrix();
        // If the photo's matrix cannot be inverted, the inverse stays identity.
        imageMatrix.invert(inverse);
        baseMatrix.set(matrix);
        // Screen to photo coordinates: with a photo scale of 2, a decoration at screen x 100 sits
        // at 50.
        baseMatrix.postConcat(inverse);
    }
}
