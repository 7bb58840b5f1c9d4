/*
 * Renders offscreen with OpenGL ES 2.0 into an EGL pbuffer surface of a fixed size and returns the
 * result as a Bitmap. The constructor sets up the display, config, context and surface, makes them
 * current on the calling thread and records that thread's name as owner. setRenderer must come
 * next, on that thread, to run the renderer's surface callbacks; getBitmap then draws and reads
 * the pixels back, and release tears everything down. setRenderer or getBitmap called from a
 * thread with another name only logs an error.
 */
package unnamed;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class PixelBuffer {

    GL10 gl;
    EGLDisplay display;
    EGLConfig config;
    EGLConfig[] configs;
    EGLContext context;
    EGLSurface surface;
    EGL10 egl;

    int width;
    int height;
    Bitmap bitmap;
    String ownerThread;

    GLSurfaceView.Renderer renderer;

    public PixelBuffer(int width, int height) {
        this.width = width;
        this.height = height;

        int[] version = new int[2];
        // Pbuffer attributes: the surface gets exactly the requested width and height.
        int[] attribList = new int[] { EGL10.EGL_WIDTH, this.width, EGL10.EGL_HEIGHT, this.height, EGL10.EGL_NONE };

        // No error checking performed
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, version);
        config = chooseConfig();
        // Requests an OpenGL ES 2 context, matching the ES2 renderable bit asked for in
        // chooseConfig.
        int[] attrList = new int[] {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };

        context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrList);
        surface = egl.eglCreatePbufferSurface(display, config, attribList);
        egl.eglMakeCurrent(display, surface, surface, context);
        gl = (GL10) context.getGL();

        // Ownership is checked by thread name, so later calls compare Thread.getName() against
        // this value.
        ownerThread = Thread.currentThread().getName();
    }

    private EGLConfig chooseConfig() {

        // Asks for 8 bits per RGBA channel, no depth or stencil buffer, and ES2 rendering.
        int[] attribList = new int[] {
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE
        };

        int[] numConfig = new int[1];
        // The first call, with a null array, only fills numConfig with the count; the second
        // fetches that many configs, and the first one is used.
        egl.eglChooseConfig(display, attribList, null, 0, numConfig);
        int configSize = numConfig[0];
        configs = new EGLConfig[configSize];
        egl.eglChooseConfig(display, attribList, configs, configSize, numConfig);

        return configs[0];
    }

    /**
     * Read the current render buffer into a bitmap
     */
    private void readPixels() {
        // Two width*height int arrays are allocated, one for the GL read and one for the flipped
        // copy; a 1000x1000 buffer needs about 4 MB for each.
        int[] pixels = new int[this.width * this.height];
        IntBuffer buf = IntBuffer.allocate(this.width * this.height);

        gl.glReadPixels(0, 0, this.width, this.height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);

        int[] array = buf.array();

        // GL rows start at the bottom, so flip vertically
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                // Row y of the GL buffer becomes row height-y-1 of the bitmap; with height 4, GL
                // row 0 lands in bitmap row 3.
                pixels[(this.height - y - 1) * this.width + x] = array[y * this.width + x];
            }
        }

        bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
    }

    /**
     * Draw using the renderer provided in setRenderer()
     * @return The bitmap resulting from the draw
     */
    public Bitmap getBitmap() {
        Bitmap ret = null;

        if (renderer == null) {
            Log.e("PixelBuffer", "getBitmap: Renderer was not set.");
        } else {
            String thread = Thread.currentThread().getName();
            if (!thread.equals(this.ownerThread))
                Log.e("PixelBuffer", "getBitmap: This thread does not own the OpenGL context.");
            else {
                // Two frames are drawn before the read; readPixels takes whatever the render
                // buffer holds after the second.
                renderer.onDrawFrame(gl);
                renderer.onDrawFrame(gl);
                readPixels();
                // The same Bitmap object also stays in the field until the next call replaces it
                // with a new one.
                ret = bitmap; // Grab reference.
            }
        }
        return ret;
    }

    /**
     * Destroy the surface, context, and display.
     */
    public void release() {
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        // Unbinds the context from this thread before destroying the surface and context, then
        // terminates the display.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surface);
        egl.eglDestroyContext(display, context);
        egl.eglTerminate(display);
    }

    /**
     * Set the renderer for use with getBitmap()
     * @param renderer The renderer to use
     */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;

        String thread = Thread.currentThread().getName();
        if (!thread.equals(this.ownerThread)) {
            Log.e("PixelBuffer", "setRenderer: This thread does not own the OpenGL context.");
        } else {
            // Runs the renderer's creation and size callbacks once, with the pbuffer dimensions.
            this.renderer.onSurfaceCreated(gl, config);
            this.renderer.onSurfaceChanged(gl, width, height);
        }
    }
}
