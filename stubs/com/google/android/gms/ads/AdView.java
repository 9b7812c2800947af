package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/*
 * Stand-in for AdMob's AdView: a banner view usable in XML layouts that shows no ad. It loads
 * nothing, draws nothing and, for wrap_content, takes no space. pause(), resume() and destroy()
 * only track the lifecycle; loadAd() after destroy() is ignored.
 */
public class AdView extends View {

    private static final String TAG = "AdView";

    private boolean paused;
    private boolean destroyed;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(true);
    }

    public void loadAd(AdRequest adRequest) {
        if (destroyed) {
            return;
        }
        Log.d(TAG, "loadAd ignored: no ads in this build" + (paused ? " (paused)" : ""));
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
