/*
 * Animates a View's background from one colour to another. Each static init overload works out the
 * two ARGB values, then the private constructor builds and starts a ValueAnimator at once, so
 * calling init is all that is needed and the returned object keeps no state.
 */
package miveren.hlibs.android.animators;

import android.support.v4.content.ContextCompat;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.Random;

public class AniColors {
    /**
     * On API levels below Honeycomb the body is skipped and the background stays unchanged.
     */
    private AniColors(int colorStart, int colorEnd, final View thisView, int duration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            ValueAnimator colorAnimation = new ValueAnimator();
            colorAnimation.setIntValues(colorStart, colorEnd);
            colorAnimation.addUpdateListener(valueAnimator -> thisView.setBackgroundColor((Integer) valueAnimator.getAnimatedValue()));
            // ArgbEvaluator blends each channel separately, whereas the default integer evaluator
            // would step through the packed int numerically and show unrelated colours midway.
            colorAnimation.setEvaluator(new ArgbEvaluator());
            colorAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            colorAnimation.setDuration(duration); // milliseconds
            colorAnimation.start();
        }
    }

    public static AniColors init(int colorStart, int colorEnd, View thisView, int duration) {
        return new AniColors(colorStart, colorEnd, thisView, duration);
    }

    /**
     * Both colours are resource ids here, resolved to ARGB through ContextCompat before animating.
     */
    public static AniColors init(Context context, int colorStart, int colorEnd, final View thisView, int duration) {
        return new AniColors(ContextCompat.getColor(context, colorStart), ContextCompat.getColor(context, colorEnd), thisView, duration);
    }

    /**
     * Starts from a random opaque colour, with each channel drawn from 0..255 and alpha fixed at
     * 255, and ends at the resolved colorEnd resource.
     */
    public static AniColors init(Context context, int colorEnd, final View thisView, int duration) {

        Random random = new Random();
        int r = random.nextInt(256);
        int g = random.nextInt(256);
        int b = random.nextInt(256);

        int colorStart = Color.argb(255, r, g, b);
        return new AniColors(colorStart, ContextCompat.getColor(context, colorEnd), thisView, duration);
    }
}
