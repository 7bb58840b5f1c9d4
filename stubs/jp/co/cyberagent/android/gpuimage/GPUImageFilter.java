// Stand-in for GPUImage's base filter (GPUImage renders with OpenGL, which this host lacks): a colour
// matrix applied on the CPU. The base filter leaves the image as it is.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageFilter {
    ColorMatrix getColorMatrix() {
        return new ColorMatrix();
    }
}
