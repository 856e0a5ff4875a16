/*
 * A base activity that owns in-window overlays: a lazily built FullPageDialog for alerts, another
 * for toasts, and a FullPageProgressDialog that is rebuilt when its style must change. Overlays
 * are attached to the content view rather than shown as system dialogs. Showing an alert dismisses
 * the progress overlay, and showing progress dismisses the alert. isAlive is true between onResume
 * and onPause, and onPause also removes the alert and progress overlays and cancels delayed work
 * registered through postDelayed.
 */
package com.i3.utils;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.i3.imoconnect2.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralActivity extends AppCompatActivity {

    LayoutInflater layoutInflater = null;
    public BroadcastReceiver br = null;

    protected static String TAG = GeneralActivity.class.getSimpleName();
    protected static Logger LOG = LoggerFactory.getLogger(TAG);
    protected Context mContext = null;
    /**
     * Main-looper handler created in onCreate. postRunnable, postDelayed and showToast need it, so
     * they fail before onCreate.
     */
    protected Handler handler;

    protected boolean isAlive = false;
    /**
     * Runnables posted through postDelayed, so onPause can cancel them. postRunnable and the toast
     * timer are not recorded here.
     */
    List<Runnable> runnableList = new ArrayList<>();


    /**
     * Views of the single alert overlay, found once in getAlertDialog. Each showAlertDialog call
     * overwrites their text, visibility and listeners.
     */
    Button buttonDialogAccept;
    Button buttonDialogDecline;
    TextView tvDialogTitle;
    TextView tvDialogContent;

    private FullPageDialog alertDialog = null;

    private FullPageProgressDialog progressDialog = null;
    /**
     * The style the current progress overlay was built with. The int-progress showProgressDialog
     * compares it to decide whether to rebuild.
     */
    private int progressDialogStyle;

    private FullPageDialog viewToast = null;

    public interface WifiScanCallback{
        void callback(ScanResult scanResult);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Logger
    public static void logHelper(int level, String msg)
    {
        // Unlike the overlays' helpers, this applies no DEBUG filter, so all five levels are
        // logged. TAG is static, so subclasses log under GeneralActivity's name.
        switch(level)
        {
            case Log.VERBOSE:{
                android.util.Log.v(TAG, msg);
                LOG.trace(msg);
                break;
            }

            case Log.DEBUG:
            {
                android.util.Log.d(TAG, msg);
                LOG.debug(msg);
                break;
            }

            case Log.INFO:
            {
                android.util.Log.i(TAG, msg);
                LOG.info(msg);
                break;
            }

            case Log.WARN:
            {
                android.util.Log.w(TAG, msg);
                LOG.warn(msg);
                break;
            }
            case Log.ERROR:
            {
                android.util.Log.e(TAG, msg);
                LOG.error(msg);
                break;
            }


        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        handler = new Handler(getMainLooper());

        layoutInflater = LayoutInflater.from(getApplicationContext());
    }


    @Override
    protected void onResume() {
        super.onResume();
        isAlive = true;
    }

    public boolean isAlive() {

        return isAlive;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Overlays are removed before isAlive drops. The toast overlay is left in place.
        dismissDialog();
        dismissProgressDialog();

        isAlive = false;

        // Cancels every recorded runnable, then clears the list so later postDelayed calls start
        // fresh.
        for(Runnable runnable : runnableList) {
            handler.removeCallbacks(runnable);
        }
        runnableList.clear();
    }

    private BroadcastReceiver mActivityBroadcastReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };


    private View.OnClickListener mMessageClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }

    };

    private void refreshMessageIndicator() {

    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // AlertDialog


    public FullPageDialog getAlertDialog() {
        if(alertDialog == null)
        {
            // The overlay is built with the application context, so it inflates with the
            // application's theme, not the activity's.
            alertDialog = new FullPageDialog(getApplicationContext());
            alertDialog.init(R.layout.dialog_template);
            buttonDialogAccept = alertDialog.findViewById(R.id.dialog_button_accept);
            buttonDialogDecline = alertDialog.findViewById(R.id.dialog_button_decline);

            // findViewById returns null when the template lacks an id, which is why each view is
            // checked before use.
            if(buttonDialogAccept != null)
            {
                buttonDialogAccept.setClickable(true);
            }

            if(buttonDialogDecline != null)
            {
                buttonDialogDecline.setClickable(true);
            }

            tvDialogTitle = alertDialog.findViewById(R.id.dialog_title);
            tvDialogContent = alertDialog.findViewById(R.id.dialog_content);

            if(tvDialogTitle != null) {
                // The title is set to the app name once and no show method changes it.
                tvDialogTitle.setText(R.string.app_name);
            }
        }
        return alertDialog;
    }

    public void showAlertDialog(int msg, View.OnClickListener onAccept, View.OnClickListener onDecline)
    {
        if(!isAlive){
            return;
        }

        // The resource id is resolved through mContext only after the isAlive check passes.
        showAlertDialog(mContext.getString(msg), onAccept, onDecline);

    }


    public void showToast(int msgId, int duration) {
        showToast(getResources().getString(msgId), duration);
    }

    /**
     * One toast overlay is reused. Duration is in milliseconds: 2000 removes it after 2 s, while 0
     * or less leaves it until tapped, since dismissOuter is on.
     */
    public void showToast(String msg, int duration) {

        if(viewToast == null)
        {
            viewToast = new FullPageDialog(getApplicationContext());
            viewToast.init(R.layout.toast_template);
            viewToast.setDismissOuter(true);
        }

        TextView tvContent = viewToast.findViewById(R.id.dialog_content);
        // toast_template must contain dialog_content, because the view is used without a null
        // check.
        tvContent.setText(msg);

        // Detaching first lets show re-add the same instance, which avoids addView's exception for
        // a view that already has a parent, and puts it on top again.
        viewToast.dismiss();
        viewToast.show(GeneralActivity.this);

        if(duration > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewToast.dismiss();
                }
            }, duration);
        }

    }
    public void dismissDialog()
    {
        if(alertDialog != null) {
            alertDialog.dismiss();
        }
    }
    /**
     * Returns early while paused. Otherwise it fills the shared alert with OK and Cancel labels
     * and shows it.
     */
    public void showAlertDialog(String msg, View.OnClickListener onAccept, View.OnClickListener onDecline)
    {
        if(!isAlive){
            return;
        }

        if(alertDialog == null) {
            getAlertDialog();
        }

        if(alertDialog == null) {
            return;
        }

        // The alert is detached before it is refilled, so show can add it again.
        alertDialog.dismiss();

        if(progressDialog != null){
            progressDialog.dismiss();
        }

        if(tvDialogContent != null){
            tvDialogContent.setText(msg);
        }

        if(buttonDialogAccept != null)
        {
            buttonDialogAccept.setText(R.string.button_ok);
            buttonDialogAccept.setVisibility(View.VISIBLE);
            buttonDialogAccept.setSelected(true);

            // With no accept listener, OK only closes the alert. A given listener replaces that
            // and must close the alert itself.
            if(onAccept == null) {
                buttonDialogAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(alertDialog != null){
                            alertDialog.dismiss();
                        }

                    }
                });
            } else {
                buttonDialogAccept.setOnClickListener(onAccept);

            }
        }

        if(buttonDialogDecline != null)
        {
            buttonDialogDecline.setText(R.string.button_cancel);
            // With no decline listener the Cancel button is hidden, leaving a single-button alert.
            if(onDecline == null)
            {
                buttonDialogDecline.setVisibility(View.GONE);
            } else {
                buttonDialogDecline.setVisibility(View.VISIBLE);
                buttonDialogDecline.setOnClickListener(onDecline);
            }

        }


        alertDialog.show(this);

    }

    /**
     * Resolves all three strings. Like the String version below, it skips the isAlive check.
     */
    public void showAlertDialog(int resMessage, int resAccept, View.OnClickListener onAccept, int resDecline, View.OnClickListener onDecline)
    {
        Resources resources = getResources();
        String text = resources.getString(resMessage);
        String textAccept = resources.getString(resAccept);
        String textDecline = resources.getString(resDecline);

        showAlertDialog(text, textAccept, onAccept, textDecline, onDecline);
    }

    public void showAlertDialog(String text, int resAccept, View.OnClickListener onAccept, int resDecline, View.OnClickListener onDecline)
    {
        Resources resources = getResources();
        String textAccept = resources.getString(resAccept);
        String textDecline = resources.getString(resDecline);

        showAlertDialog(text, textAccept, onAccept, textDecline, onDecline);
    }

    /**
     * Has no isAlive check, unlike the two-listener versions. A null textAccept keeps OK, and a
     * null textDecline keeps Cancel.
     */
    public void showAlertDialog(String text, String textAccept, View.OnClickListener onAccept, String textDecline, View.OnClickListener onDecline) {

        if (alertDialog == null) {
            getAlertDialog();
        }

        if (alertDialog == null) {
            return;
        }

        alertDialog.dismiss();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (tvDialogContent != null) {
            tvDialogContent.setText(text);
        }

        if (buttonDialogAccept != null) {
            buttonDialogAccept.setText(R.string.button_ok);
            if (textAccept != null) {
                buttonDialogAccept.setText(textAccept);
            }

            buttonDialogAccept.setVisibility(View.VISIBLE);
            buttonDialogAccept.setSelected(true);

            if (onAccept == null) {
                buttonDialogAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                    }
                });
            } else {
                buttonDialogAccept.setOnClickListener(onAccept);
            }
        }

        if (buttonDialogDecline != null) {
            if (onDecline == null) {
                buttonDialogDecline.setVisibility(View.GONE);
            } else {
                buttonDialogDecline.setText(R.string.button_cancel);
                if (textDecline != null) {
                    buttonDialogDecline.setText(textDecline);
                }
                buttonDialogDecline.setVisibility(View.VISIBLE);
                buttonDialogDecline.setOnClickListener(onDecline);
            }
        }
        alertDialog.show(this);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ProgressDialog

    public void showProgressDialog(int msg) {
        // A progress of -1 selects the spinner overlay.
        showProgressDialog(getApplicationContext().getString(msg), -1, null);
    }

    public void showProgressDialog(int msg, int progress) {
        showProgressDialog(getApplicationContext().getString(msg), progress, null);
    }

    /**
     * Acts only on the overlay that exists now. A later show that rebuilds it loses this listener,
     * so call it after the show.
     */
    public void setOnProgressCancel(DialogInterface.OnCancelListener cancelProgress) {
        if(progressDialog != null){
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(cancelProgress);
        }
    }

    public void showProgressDialog(String msg) {
        showProgressDialog(msg, -1, null);
    }

    /**
     * Always builds a new progress overlay, in the spinner style, with negativeButton on its
     * cancel button. That drops any cancel listener set through setOnProgressCancel.
     */
    public void showProgressDialog(String msg, String negativeButton, final DialogInterface.OnClickListener cancelProgress) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (progressDialog == null) {
            progressDialog = new FullPageProgressDialog(getApplicationContext());
            progressDialog.setTitle(null);
            // The new overlay's init already applied the spinner style, so only the recorded style
            // is updated.
            progressDialogStyle = ProgressDialog.STYLE_SPINNER;
        }

        progressDialog.setMessage(msg);
        if (cancelProgress != null) {
            progressDialog.setCancelButton(cancelProgress);
            // The label is set after setCancelButton, which shows the row. A null label keeps the
            // template's text.
            if (negativeButton != null) progressDialog.buttonCancel.setText(negativeButton);
        } else {
            progressDialog.setCancelButton(null);
        }

        progressDialog.show(this);
    }

    /**
     * A progress of 0 or more needs the horizontal overlay, and a negative progress needs the
     * spinner; a mismatch rebuilds the overlay. Showing 30 over a spinner rebuilds it as
     * horizontal, and a following call with 60 reuses it and updates only the message and bar.
     */
    public void showProgressDialog(String msg, int progress, final DialogInterface.OnClickListener cancelProgress) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (progressDialog != null) {
            if (progress >= 0 && progressDialogStyle != ProgressDialog.STYLE_HORIZONTAL) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (progress < 0 && progressDialogStyle != ProgressDialog.STYLE_SPINNER) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        if (progressDialog == null) {
            progressDialog = new FullPageProgressDialog(getApplicationContext());
            progressDialog.setTitle(null);
            if (progress >= 0) {
                progressDialog.setProgress(progress);
                progressDialogStyle = ProgressDialog.STYLE_HORIZONTAL;
            } else {
                progressDialogStyle = ProgressDialog.STYLE_SPINNER;
            }
            progressDialog.setProgressStyle(progressDialogStyle);
            progressDialog.setMessage(msg);
            progressDialog.setTitle(null);
        }
        if (cancelProgress != null) {
            progressDialog.setCancelButton(cancelProgress);
        } else {
            progressDialog.setCancelButton(null);
        }
        progressDialog.setMessage(msg);
        // Detaching before show avoids adding an attached view twice. The reshow also restarts the
        // frame animation.
        progressDialog.dismiss();
        progressDialog.show(this);
        if (progress >= 0) {
            progressDialog.setProgress(progress);
        }
    }


    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void startScanWifi(String ssid, WifiScanCallback wifiScanCallback)
    {
        // Returns at once, so wifiScanCallback is never called here.
        return ;
    }

    public int isCurrentConnectedWifiAvailable(StringBuffer SSID)
    {
        // Only logs, returns 0 and leaves SSID unchanged.
        logHelper(Log.INFO, "isCurrentConnectedWifiAvailable");
        return 0;
    }




    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Runnable

    public void postRunnable(Runnable runnable) {
        // Not recorded in runnableList, so onPause does not cancel it.
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delay) {
        // Posting the same runnable twice records it twice. removeRunnable removes one list entry,
        // but removeCallbacks cancels every pending post of it.
        runnableList.add(runnable);
        handler.postDelayed(runnable, delay);
    }

    public void removeRunnable(Runnable runnable) {
        runnableList.remove(runnable);
        handler.removeCallbacks(runnable);
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Misc

    public void initMenu() {
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    public void hideSystemBar()
    {
        // screen layout
        try {
            // Hides the status and navigation bars and lays content out beneath them.
            // IMMERSIVE_STICKY brings the bars back only briefly after a swipe.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        } catch (Exception e) {
            // A failure is logged at ERROR and the bars stay as they were.
            logHelper(Log.ERROR, "hideSystemBar:" + e.toString());
        }

    }



    //  END METHOD SECTION /////////////////////////////////////////////////////////////////////////////////////
}
