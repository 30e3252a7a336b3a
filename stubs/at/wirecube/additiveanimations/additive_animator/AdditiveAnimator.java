/*
 * Small working replacement of AdditiveAnimator (at.wirecube.additiveanimations), which is not
 * served. animate(view) starts a chain of steps; alpha, centerX and centerY add a property of the
 * view to animate in the current step, setDuration and setStartDelay time it, then() begins the
 * next step, which runs when the previous one ends, and start() runs the first step. Each step is
 * an android.animation.ValueAnimator that moves the view's properties from the values they have
 * when the step begins to their targets. centerX and centerY place the centre of the view (in its
 * parent's coordinates) through its x and y, with the view's size at each frame.
 */
package at.wirecube.additiveanimations.additive_animator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.Property;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AdditiveAnimator {

    private static final Property<View, Float> CENTER_X = new Property<View, Float>(Float.class, "centerX") {
        @Override
        public Float get(View view) {
            return view.getX() + view.getWidth() / 2f;
        }

        @Override
        public void set(View view, Float value) {
            view.setX(value - view.getWidth() / 2f);
        }
    };

    private static final Property<View, Float> CENTER_Y = new Property<View, Float>(Float.class, "centerY") {
        @Override
        public Float get(View view) {
            return view.getY() + view.getHeight() / 2f;
        }

        @Override
        public void set(View view, Float value) {
            view.setY(value - view.getHeight() / 2f);
        }
    };

    private final View mView;
    private final List<Step> mSteps = new ArrayList<>();

    private AdditiveAnimator(View view) {
        mView = view;
        mSteps.add(new Step());
    }

    public static AdditiveAnimator animate(View view) {
        return new AdditiveAnimator(view);
    }

    public AdditiveAnimator alpha(float alpha) {
        return add(View.ALPHA, alpha);
    }

    public AdditiveAnimator centerX(float centerX) {
        return add(CENTER_X, centerX);
    }

    public AdditiveAnimator centerY(float centerY) {
        return add(CENTER_Y, centerY);
    }

    public AdditiveAnimator setDuration(long duration) {
        currentStep().mAnimator.setDuration(duration);
        return this;
    }

    public AdditiveAnimator setStartDelay(long startDelay) {
        currentStep().mAnimator.setStartDelay(startDelay);
        return this;
    }

    public AdditiveAnimator then() {
        mSteps.add(new Step());
        return this;
    }

    public AdditiveAnimator start() {
        for (int i = 0; i < mSteps.size() - 1; i++) {
            ValueAnimator next = mSteps.get(i + 1).mAnimator;
            mSteps.get(i).mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    next.start();
                }
            });
        }
        mSteps.get(0).mAnimator.start();
        return this;
    }

    private AdditiveAnimator add(Property<View, Float> property, float target) {
        currentStep().mProperties.add(property);
        currentStep().mTargets.add(target);
        return this;
    }

    private Step currentStep() {
        return mSteps.get(mSteps.size() - 1);
    }

    /** The properties animated together, their targets, and the animator that times them. */
    private final class Step implements ValueAnimator.AnimatorUpdateListener {

        final ValueAnimator mAnimator = ValueAnimator.ofFloat(0f, 1f);
        final List<Property<View, Float>> mProperties = new ArrayList<>();
        final List<Float> mTargets = new ArrayList<>();
        float[] mStarts;

        Step() {
            mAnimator.addUpdateListener(this);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (mStarts == null) {
                mStarts = new float[mProperties.size()];
                for (int i = 0; i < mStarts.length; i++) {
                    mStarts[i] = mProperties.get(i).get(mView);
                }
            }
            float fraction = animation.getAnimatedFraction();
            for (int i = 0; i < mStarts.length; i++) {
                mProperties.get(i).set(mView, mStarts[i] + (mTargets.get(i) - mStarts[i]) * fraction);
            }
        }
    }
}
