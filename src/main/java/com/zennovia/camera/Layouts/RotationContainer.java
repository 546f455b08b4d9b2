/*
 * Wraps a view in a layout that draws its content turned by an angle held in its own fields,
 * instead of using the platform view rotation. setRotation picks one of three modes:
 * MOVE_ANIMATION turns step by step, ALPHA_ANIMATION fades out, turns, then fades back in, and
 * NONE_ANIMATION turns at once. Each mode stores a target angle, and onDraw moves the drawn angle
 * toward that target once per frame, invalidating until the two are equal.
 */
package com.zennovia.camera.Layouts;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class RotationContainer extends RelativeLayout {

    private int mAnimationType = MOVE_ANIMATION;
    private float mAnimationStep = 10;
    public static final int NONE_ANIMATION = 0;
    public static final int MOVE_ANIMATION = 1;
    public static final int ALPHA_ANIMATION = 2;
    private Point mPivotPoint;
    private float mRotation = 0;
    /**
     * The angle actually drawn, which lags behind mRotation while a move animation runs.
     */
    private float mOldRotation = mRotation;

    public RotationContainer(Context context) {
        super(context);
        init();
    }

    public RotationContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RotationContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Detaches the view from any current parent first, because addView fails for a view that
     * already has one, then fills the new container with it; a null parent leaves the container
     * unattached.
     */
    public static RotationContainer CreateContainer(Context context, View view, ViewGroup parent) {
        RotationContainer rotateContainer = new RotationContainer(context);
        if(view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        rotateContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rotateContainer.addView(view);
        if(parent != null) {
            parent.addView(rotateContainer);
        }
        return rotateContainer;
    }

    /**
     * A ViewGroup skips onDraw by default, and the rotation happens only in onDraw.
     */
    private void init() {
        // Make sure we are called
        setWillNotDraw(false);
    }

    private void doUpdateRotation(float rotation) {
        mOldRotation = mRotation;
        mRotation = rotation;
        // Modes other than MOVE_ANIMATION jump straight to the target, so onDraw has nothing to
        // step.
        if (mAnimationType != MOVE_ANIMATION){
            mOldRotation = mRotation;
        }
        // postInvalidate can be called from any thread, including from the animator callback.
        postInvalidate();
    }
    @Override
    public void setRotation(final float rotation) {
        // Compares against the drawn angle, so a call whose angle equals the one on screen does
        // nothing.
        if (mOldRotation != rotation) {
            if (mAnimationType == ALPHA_ANIMATION) {
                animate().alpha(0f).setDuration(400).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The new angle is applied only once the fade to zero has finished; onDraw
                        // then starts the fade back in.
                        doUpdateRotation(rotation);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else {
                doUpdateRotation(rotation);
            }
        }
    }

    public void setAnimationStep(float step) {
        mAnimationStep = step;
    }

    public void setAnimationType(int animationType) {
        mAnimationType = animationType;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Steps at most mAnimationStep degrees per frame without passing the target, e.g. with
        // step 10, drawn angle 0 and target 25, frames draw 10, 20, then 25.
        if (mOldRotation < mRotation){
            mOldRotation = Math.min(mRotation, mOldRotation +mAnimationStep);
        }else if (mOldRotation >mRotation){
            mOldRotation = Math.max(mRotation, mOldRotation -mAnimationStep);
        }
        if (mPivotPoint != null) {
            canvas.rotate(mOldRotation, mPivotPoint.x, mPivotPoint.y);
        }else {
            // Without a pivot the turn is about the canvas origin, the top-left corner.
            canvas.rotate(mOldRotation);
        }
        if (mRotation != mOldRotation){
            invalidate();
        }
        // Fades back in after an ALPHA_ANIMATION fade has brought alpha to zero.
        if (getAlpha() < 0.000001f){
            animate().alpha(1f).setDuration(400).start();
        }
    }

    public void setPivotPoint(Point point) {
        // Null is ignored, so a pivot cannot be cleared once set.
        if (point != null) {
            mPivotPoint = point;
        }
    }
}
