package ralrano.core.component.gestureimage;

/**
 * Base animation interface, used for manually starting and stopping animations
 */
public interface Animation {
    /**
     * @param view GestureImageView to which animation is applied
     * @param deltaTime time delta, which measure in seconds * 1000
     * @return true, if animation should continue after this update
     */
    public boolean update(GestureImageView view,long deltaTime);
}
