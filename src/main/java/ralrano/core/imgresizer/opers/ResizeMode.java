package ralrano.core.imgresizer.opers;

/**
 * Which side of the target box an image is scaled to; the other side follows the image's aspect
 * ratio.
 */
public enum ResizeMode {
    /** The result is exactly the target width. */
    FIT_TO_WIDTH,
    /** The result is exactly the target height. */
    FIT_TO_HEIGHT
}
