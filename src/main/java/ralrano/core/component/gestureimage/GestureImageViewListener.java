package ralrano.core.component.gestureimage;

/**
 * Main GestureImageView callback interface
 * Can be used for image synchronization (slave/master views)
 */
public interface GestureImageViewListener {
    /**
     * On scale event
     * @param scale current scale
     */
    public void onScale(float scale);

    /**
     * On position (panning) event
     * @param xOffset current offset by x
     * @param yOffset current offset by y
     */
    public void onPosition(float xOffset, float yOffset);

    /**
     * On touch event
     * @param x touch x
     * @param y touch y
     */
    public void onTouch(float x, float y);
}
