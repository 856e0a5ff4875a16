/*
 * A full-screen RelativeLayout overlay that centers one inflated layout and attaches itself to an
 * activity's content frame. init must run before show: it inflates the given layout at a fixed
 * pixel width, centers it, and makes the whole overlay clickable. show adds the overlay over
 * android.R.id.content. dismiss removes it at once, and finish removes it only after a slide-out.
 * Both paths just detach the view, so one instance can be shown again and again.
 */
package com.i3.utils;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.i3.imoconnect2.MainActivity;
import com.i3.imoconnect2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FullPageDialog extends RelativeLayout {

    protected String TAG = FullPageDialog.class.getSimpleName();
    protected Logger LOG = LoggerFactory.getLogger(TAG);

    /**
     * Run by finish before the slide starts; when null, finish only animates and detaches.
     */
    FullPageViewCallback callback;

    /**
     * When true, a tap that reaches the overlay itself, rather than a clickable child, removes it.
     * Set through setDismissOuter; false by default.
     */
    boolean dismissOuter = false;
    /**
     * Root of the inflated layout. It stays null until init runs, and getClientHeight returns 0
     * until then.
     */
    View viewContent = null;


    Context context = null;

    public FullPageDialog(Context context) {
        super(context);
        this.context = context;
    }

    public FullPageDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FullPageDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }
    /**
     * Runs the callback first, then plays a click and slides the view down by its own height. It
     * leaves the parent only when the animation ends; show undoes the slide when the instance is
     * shown again.
     */
    public void finish(boolean update) {
        if (callback != null) {
            callback.finish(update);
        }
        playSoundEffect(SoundEffectConstants.CLICK);
        animate()
            .translationY(getHeight())

            .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The parent can already be gone if dismiss ran during the slide, so the
                    // removal is guarded.
                    ViewGroup viewParent = (ViewGroup) getParent();
                    if (viewParent != null) {
                        viewParent.removeView(FullPageDialog.this);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            })
        ;
    }

    public void init(int layout)
    {
        // The dimension is converted to pixels and truncated by the int cast, so 320.7 px becomes
        // 320.
        init(layout, (int)getResources().getDimension(R.dimen.full_dialog_width));
    }

    public void init(int layout, int resourceWidth)
    {
        // A clickable overlay consumes touches, so the views beneath it get no taps while it is
        // attached.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dismissOuter)
                {
                    dismiss();
                }
            }
        });


        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // The width is in pixels and the height wraps the content. CENTER_IN_PARENT centers the
        // content in the match_parent overlay, so it sits in the middle of the screen area.
        RelativeLayout.LayoutParams paramsContent = new LayoutParams(
                                                        resourceWidth,
                                                        RelativeLayout.LayoutParams.WRAP_CONTENT
                                                    );
        paramsContent.addRule(RelativeLayout.CENTER_IN_PARENT);

        // A null root means the layout's own root layout params are dropped and paramsContent is
        // used instead. Calling init again adds a second content view, and viewContent then points
        // to the newer one.
        viewContent = layoutInflater.inflate(layout, null, false);

        addView(viewContent, paramsContent);

    }

    public void setDismissOuter(boolean enable) {
        dismissOuter = enable;
    }

    /**
     * Returns the content height without its vertical padding: 600 px tall with 24 px top and 24
     * px bottom padding gives 552. Before layout the height is 0, so the result is minus the
     * padding.
     */
    public int getClientHeight()
    {
        if(viewContent == null){
            return 0;
        }

        int clientHeight = viewContent.getHeight();

        clientHeight -= viewContent.getPaddingTop();
        clientHeight -= viewContent.getPaddingBottom();

        return clientHeight;
    }

    public void logHelper(int level, String log)
    {
        // Log.VERBOSE, DEBUG and INFO are 2, 3 and 4, so without MainActivity.DEBUG only WARN and
        // ERROR pass.
        if(!MainActivity.DEBUG && level <= Log.INFO) {
            return;
        }

        // Each level goes to both logcat and slf4j, with VERBOSE mapped to trace. Any other level,
        // such as ASSERT, logs nothing.
        switch(level)
        {
            case Log.VERBOSE:{
                android.util.Log.v(TAG, log);
                LOG.trace(log);
                break;
            }

            case Log.DEBUG:
            {
                android.util.Log.d(TAG, log);
                LOG.debug(log);
                break;
            }

            case Log.INFO:
            {
                android.util.Log.i(TAG, log);
                LOG.info(log);
                break;
            }

            case Log.WARN:
            {
                android.util.Log.w(TAG, log);
                LOG.warn(log);
                break;
            }
            case Log.ERROR:
            {
                android.util.Log.e(TAG, log);
                LOG.error(log);
                break;
            }


        }

    }


    public void dismiss()
    {
        // An immediate removal: no animation, no sound and no callback. It does nothing when the
        // overlay is not attached.
        ViewGroup viewParent = (ViewGroup) getParent();
        if(viewParent != null)
        {
            viewParent.removeView(this);
        }
    }

    public void show(GeneralActivity generalActivity) {
        // Clears the offset left by an earlier finish, which slid the view down by its full
        // height.
        setTranslationY(0);
        ViewGroup viewMain = generalActivity.findViewById(android.R.id.content);
        if(viewMain != null) {
            // The overlay is added last, so it draws above the activity's views. addView throws
            // IllegalStateException if the view still has a parent, so callers dismiss it before
            // showing again.
            viewMain.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        setVisibility(View.VISIBLE);
    }

    //  END METHOD SECTION /////////////////////////////////////////////////////////////////////////////////////
}
