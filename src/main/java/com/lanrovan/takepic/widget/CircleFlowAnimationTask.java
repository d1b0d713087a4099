/*
 * Counts roughly one millisecond per pass on a background thread until the count reaches the
 * indicator's autoFlow value, then starts a fade-out animation on the indicator on the UI thread
 * with the indicator's own listener. reset restarts the count while the loop is still running,
 * which delays the fade.
 */
package com.lanrovan.takepic.widget;

import android.os.AsyncTask;
import android.view.animation.AnimationUtils;

final class CircleFlowAnimationTask extends AsyncTask
{
    private int elapsed = 0;
    boolean running = true;
    private CircleFlowIndicator indicator;

    CircleFlowAnimationTask(CircleFlowIndicator indicator)
    {
        this.indicator = indicator;
    }

    private Void animateLoop()
    {
		// With autoFlow 500 the loop ends after about 500 passes. The test is for equality, so
		// autoFlow has to be positive for the loop to end.
		while (running)
		{
            try
            {
                Thread.sleep(1);
                elapsed++;
                if (elapsed == indicator.autoFlow)
                {
                    running = false;
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    public final void reset()
    {
        elapsed = 0;
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
        return animateLoop();
    }

    @Override
    protected final void onPostExecute(Object unused)
    {
        // Runs on the UI thread after the loop ends; the animation is stored on the indicator so
        // its listener and later code can reach it.
        indicator.animation
            = AnimationUtils.loadAnimation(indicator.getContext(), android.R.anim.fade_out);
        indicator.animation.setAnimationListener(indicator.animationListener);
        indicator.startAnimation(indicator.animation);
    }
}
