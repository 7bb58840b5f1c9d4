package unnamed;

/**
 * Four rotation steps in quarter turns, from none to 270 degrees.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;
}
