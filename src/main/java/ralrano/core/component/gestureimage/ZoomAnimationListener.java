/*
 * Receives incremental zoom steps about a pivot point, then a completion call.
 */
package ralrano.core.component.gestureimage;

public interface ZoomAnimationListener {
    public void onZoom(float factorDeltaX, float pivotX, float pivotY);
    public void onComplete();
}
