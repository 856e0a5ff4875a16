/*
 * A full-screen progress overlay with the same show, dismiss and finish behaviour as
 * FullPageDialog, but it builds its fixed progress_template in every constructor. It shows one of
 * three indicators: a horizontal bar, a frame animation that cycles the progress_animations
 * drawables every 100 ms on the view's message queue, or a plain spinner. The setters write to
 * views looked up once in init. When the overlay is cancelable, a tap on it dismisses it and then
 * notifies the cancel listener.
 */
package com.i3.utils;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.i3.imoconnect2.MainActivity;
import com.i3.imoconnect2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FullPageProgressDialog extends RelativeLayout {

    protected String TAG = FullPageProgressDialog.class.getSimpleName();
    protected Logger LOG = LoggerFactory.getLogger(TAG);


    /**
     * Run by finish before the slide-out; when null, finish only animates and detaches.
     */
    FullPageViewCallback callback;

    /**
     * Enables tap-to-cancel on the overlay; set through setCancelable and false by default.
     */
    boolean dismissOuter = false;

    Context context = null;
    /**
     * Drawables for the frame animation, read once in init. A non-empty array selects the image
     * indicator over the spinner.
     */
    TypedArray progressAnimations = null;
    /**
     * Row holding the cancel button. It is hidden whenever setCancelButton gets null.
     */
    RelativeLayout rlButtons;

    ImageView ivProgress = null;
    ProgressBar pbProgress = null;
    ProgressBar pbProgressHorizontal = null;

    TextView tvTitle;
    TextView tvMessage;

    Button buttonCancel;

    /**
     * Called with a null DialogInterface after a tap dismisses the overlay, because no Dialog
     * backs this view.
     */
    DialogInterface.OnCancelListener onCancelListener;

    public FullPageProgressDialog(Context context) {
        super(context);
        this.context = context;
        // init runs in every constructor, so the child views exist before any setter is called.
        init();
    }

    public FullPageProgressDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public FullPageProgressDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }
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
                    // dismiss may already have detached the view during the slide, so the removal
                    // is guarded.
                    ViewGroup viewParent = (ViewGroup) getParent();
                    if (viewParent != null) {
                        viewParent.removeView(FullPageProgressDialog.this);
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

    public void init()
    {
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dismissOuter)
                {
                    // The overlay is removed before the listener runs, so the listener sees it
                    // already detached.
                    dismiss();

                    if(onCancelListener != null){
                        onCancelListener.onCancel(null);
                    }

                }
            }
        });


        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // Unlike FullPageDialog, the width is always the full_dialog_width dimension, with no
        // override.
        RelativeLayout.LayoutParams paramsContent = new LayoutParams(
                                                        (int)getResources().getDimension(R.dimen.full_dialog_width),
                                                        RelativeLayout.LayoutParams.WRAP_CONTENT
                                                    );
        paramsContent.addRule(RelativeLayout.CENTER_IN_PARENT);

        // With a null root, paramsContent replaces the template root's own layout params.
        View viewContent = layoutInflater.inflate(R.layout.progress_template, null, false);

        addView(viewContent, paramsContent);

        tvTitle = viewContent.findViewById(R.id.dialog_title);
        tvMessage = viewContent.findViewById(R.id.dialog_body);
        // setProgressStyle, show and the animation runnable use these views without null checks.
        // progress_template must therefore contain progressBar, progressBarHorizontal,
        // progressImage, dialog_buttons and dialog_button_decline.
        pbProgress = viewContent.findViewById(R.id.progressBar);
        pbProgressHorizontal = viewContent.findViewById(R.id.progressBarHorizontal);
        ivProgress = viewContent.findViewById(R.id.progressImage);
        rlButtons = viewContent.findViewById(R.id.dialog_buttons);
        buttonCancel = viewContent.findViewById(R.id.dialog_button_decline);

        progressAnimations = getResources().obtainTypedArray(R.array.progress_animations);

        // The default is the image animation when progress_animations has entries, or the plain
        // spinner otherwise. The cancel button row starts hidden.
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setCancelButton(null);

    }




    public void logHelper(int level, String log)
    {
        // Without MainActivity.DEBUG only WARN and ERROR pass, because VERBOSE, DEBUG and INFO are
        // 2 to 4.
        if(!MainActivity.DEBUG && level <= Log.INFO) {
            return;
        }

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
        // An immediate removal with no sound or callback. The frame runnable is not removed here,
        // but show clears it before it posts a new one.
        ViewGroup viewParent = (ViewGroup) getParent();
        if(viewParent != null)
        {
            viewParent.removeView(this);
        }
    }

    /**
     * Restarts the frame animation from frame 0 on every show. Pending callbacks are removed
     * first, so repeated shows do not start overlapping animation loops. The slide of an earlier
     * finish is undone, so the overlay shows in place again.
     */
    public void show(GeneralActivity generalActivity) {
        setTranslationY(0);
        ViewGroup viewMain = generalActivity.findViewById(android.R.id.content);
        if(viewMain != null) {
            viewMain.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        setVisibility(View.VISIBLE);

        removeCallbacks(runnableAnimation);

        if(ivProgress.getVisibility() == View.VISIBLE) {
            index = 0;
            post(runnableAnimation);
        }
    }



    /**
     * A null title shows an empty TextView; the builders in GeneralActivity pass null.
     */
    public void setTitle(String title) {
        if(tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    public void setMessage(String message) {
        if(tvMessage != null) {
            tvMessage.setText(message);
        }
    }

    /**
     * Only the horizontal bar takes the value. With ProgressBar's default maximum of 100, a value
     * of 40 fills 40 %.
     */
    public void setProgress(int progress) {
        if(pbProgressHorizontal != null) {
            pbProgressHorizontal.setProgress(progress);
        }
    }

    /**
     * Only STYLE_HORIZONTAL selects the bar. Any other value is handled as the spinner style.
     */
    public void setProgressStyle(int progressStyle) {
        if(progressStyle == ProgressDialog.STYLE_HORIZONTAL) {
            ivProgress.setVisibility(View.GONE);
            pbProgress.setVisibility(View.GONE);
            pbProgressHorizontal.setVisibility(View.VISIBLE);
        } else {
            pbProgressHorizontal.setVisibility(View.GONE);
            if(progressAnimations != null && progressAnimations.length() > 0) {
                ivProgress.setVisibility(View.VISIBLE);
                pbProgress.setVisibility(View.GONE);
                // Shows the first frame at once; show starts the cycling.
                ivProgress.setImageDrawable(progressAnimations.getDrawable(0));
            } else {
                ivProgress.setVisibility(View.GONE);
                pbProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Index of the next animation frame. show resets it to 0.
     */
    int index = 0;

    /**
     * Each run shows frame index modulo the frame count, then advances and reposts itself. With 8
     * frames, index 7 shows frame 7 and becomes 8, and the next run shows frame 8 % 8 = 0. The
     * loop stops once ivProgress is no longer visible, for example after a switch to the
     * horizontal style.
     */
    Runnable runnableAnimation = new Runnable() {
        @Override
        public void run() {
            // Dropping any pending copy first keeps at most one posted instance of this runnable.
            removeCallbacks(runnableAnimation);
            if(ivProgress.getVisibility() == View.VISIBLE) {
                index = index % progressAnimations.length();
                ivProgress.setImageDrawable(progressAnimations.getDrawable(index));
                ++index;
                postDelayed(runnableAnimation, 100);
            }
        }
    };

    /**
     * True lets a tap on the overlay dismiss it and fire onCancelListener; false turns that off.
     */
    public void setCancelable(boolean cancelable) {
        dismissOuter = cancelable;

    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    /**
     * Null hides the button row. Otherwise the row is shown and the decline button calls the
     * listener with a null dialog and BUTTON_POSITIVE. The overlay is not dismissed here, so the
     * listener must close it.
     */
    public void setCancelButton(final DialogInterface.OnClickListener cancelButton) {
        if (cancelButton == null) {
            rlButtons.setVisibility(View.GONE);
        } else {
            rlButtons.setVisibility(View.VISIBLE);
            buttonCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cancelButton != null) {
                        cancelButton.onClick(null, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
        }
    }

    //  END METHOD SECTION /////////////////////////////////////////////////////////////////////////////////////
}
