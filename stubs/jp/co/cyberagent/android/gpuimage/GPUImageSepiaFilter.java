// Stand-in for GPUImage's sepia filter: gray, then tinted brown.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageSepiaFilter extends GPUImageFilter {
    @Override
    ColorMatrix getColorMatrix() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrix tint = new ColorMatrix();
        tint.setScale(1f, 0.85f, 0.65f, 1f);
        matrix.postConcat(tint);
        return matrix;
    }
}
