package ralrano.core.imgresizer.opers;

/**
 * Which side of the picture ImageResizer fits to the requested size; the other side follows the
 * picture's aspect ratio.
 */
public enum ResizeMode {
    /** The result is as wide as the requested width. */
    FIT_TO_WIDTH,
    /** The result is as high as the requested height. */
    FIT_TO_HEIGHT
}
