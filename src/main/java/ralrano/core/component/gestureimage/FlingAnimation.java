/*
 * Decays a fling over successive frames. Each update turns the current velocities into a distance
 * for the elapsed time and reports it as a move. It then shrinks both velocities by factor. When
 * neither speed exceeds threshold, it signals completion and returns false.
 */
package ralrano.core.component.gestureimage;

public class FlingAnimation implements Animation {

    private float factor = 0.95f;

    private float velocityX, velocityY;
    private float threshold = 10.0f;

    private FlingAnimationListener listener;

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }

    public void setListener(FlingAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean update(GestureImageView view, long deltaTime) {
        // deltaTime arrives in milliseconds, so velocities are in distance per second.
        float time = deltaTime / 1000.0f;
        float distanceX = velocityX * time;
        float distanceY = velocityY * time;

        // Decay happens once per call, not per second: at factor 0.95, a speed of 1000 falls to 10
        // or below after 90 updates, whatever the frame length.
        velocityX *= factor;
        velocityY *= factor;

        boolean continueAnimation = Math.abs(velocityX) > threshold || Math.abs(velocityY) > threshold;

        if (listener != null) {
            listener.onMove(distanceX, distanceY);

            if (!continueAnimation) {
                listener.onComplete();
            }
        }

        return continueAnimation;
    }
}
