/*
 * Receives each frame's fling displacement, then one completion call when the fling stops.
 */
package ralrano.core.component.gestureimage;

public interface FlingAnimationListener {
    public void onMove(float deltaX, float deltaY);
    public void onComplete();
}
