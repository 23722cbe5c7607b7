/*
 * Receives the x and y displacement of one step of a move.
 */
package ralrano.core.component.gestureimage;

public interface MoveAnimationListener {
    public void onMove(float deltaX, float deltaY);
}
