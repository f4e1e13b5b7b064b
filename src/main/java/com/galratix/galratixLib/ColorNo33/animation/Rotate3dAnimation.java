/*
 * Produces a per-frame 3D rotation for an Android view animation. Each frame interpolates an angle
 * and uses a Camera to rotate around the enabled axes while moving along z. The result is copied
 * into the frame's matrix, shifted so the turn pivots on the given center. The Camera is made in
 * initialize, which the framework runs before any frame is applied.
 */
package com.galratix.galratixLib.ColorNo33.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depth;
    private final boolean reverse;
    /**
     * Created in initialize rather than the constructor, so applyTransformation relies on
     * initialize having run first; the same camera is reused for every frame.
     */
    private Camera camera;

    // axes to rotate around
    private boolean rotateX = false;
    /**
     * Only the Y axis is on by default, and no method here changes these flags, so the view turns
     * around a vertical line.
     */
    private boolean rotateY = true;
    private boolean rotateZ = false;

    public Rotate3dAnimation(float fromDegrees, float toDegrees,
                             float centerX, float centerY, float depth,
                             boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depth = depth;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime,
                                       Transformation transformation) {
        final float fromDegrees = this.fromDegrees;
        // The angle is linear in the already-interpolated time: from 0 to 90 at interpolatedTime
        // 0.5 gives 45, and with reverse set it becomes -45.
        float degrees = fromDegrees
                + ((toDegrees - fromDegrees) * interpolatedTime);
        // the reversed animation turns the other way
        if (reverse) {
            degrees *= -1.0f;
        }

        final float centerX = this.centerX;
        final float centerY = this.centerY;

        final Camera camera = this.camera;
        final Matrix matrix = transformation.getMatrix();

        // Saving and restoring around the transform makes each frame start from an untouched
        // camera, so rotations and translations do not pile up across frames.
        camera.save();

        // move the camera away (or back) along the z axis
        if (reverse) {
            // Forward runs start pushed back by depth and arrive at zero, while reverse runs start
            // at zero and recede to depth. For example, depth 300 at time 0.25 gives 75 when
            // reversed and 225 when forward.
            camera.translate(0.0f, 0.0f, depth * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
        }

        if (rotateX) {
            camera.rotateX(degrees);
        }
        if (rotateY) {
            camera.rotateY(degrees);
        }
        if (rotateZ) {
            camera.rotateZ(degrees);
        }

        camera.getMatrix(matrix);

        camera.restore();

        // rotate around the center:
        // matrix = T(cX,cY) * matrix *T(-cX,-cY)
        matrix.preTranslate(-centerX, -centerY);

        matrix.postTranslate(centerX, centerY);
    }

}
