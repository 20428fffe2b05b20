/*
 * Runs a full-screen overlay view, added through WindowManager, that dims and tints the display.
 * onCreate loads the saved LightModel, adds the overlay, and prepares a popup holding two seek
 * bars. Each start intent from MainActivity sets the overlay's colour from the yellow value and
 * its alpha from the light value. The popup's bars, once shown, change the model directly: they
 * save it and set the alpha over a plain black background. onDestroy removes the overlay.
 */
package com.tool.nightmode;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.tool.nightmode.model.LightModel;
import com.tool.nightmode.util.ColorUtil;

import io.paperdb.Paper;

public class MaskService extends Service {
    private WindowManager mWindowManager;
    private PopupWindow mPopupWindow;
    private SeekBar mLightSeekBar;
    private SeekBar mYellowSeekBar;
    private View mBackGroundView;
    private View mEditLight;
    /**
     * Loaded from Paper in initData and changed only by the popup's seek bars.
     */
    LightModel lightModel;


    @Override
    public void onCreate() {
        super.onCreate();
        // showMask must run here, because onCreate precedes the first onStartCommand, which needs
        // mBackGroundView to exist.
        initData();
        showMask();
        createSetSeekBarView();
    }

    private void initData() {
        // Paper is initialised in the service's own context before book() is read.
        Paper.init(this);
        lightModel = Paper.book().read(Global.LYVALUE_PATER);
        if (lightModel == null){
            lightModel = new LightModel();
        }
    }


    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        int backgroundColor;
        if (intent != null){
            // A missing extra defaults to 100. For the light value that means alpha 1.0, a fully
            // opaque overlay.
            float lightValue = intent.getFloatExtra(Global.LIGHT_VALUE,100);
            float yellowValue = intent.getFloatExtra(Global.YELLOW_VALUE,100);

            // A yellow value of 0 leaves a plain black overlay, so it only dims.
            if (yellowValue == 0){
                backgroundColor = Color.BLACK;
            }else {
                // Example: yellowValue 60 gives alphaO 0.6 for the yellow-with-transparent blend.
                // The red and black blends then both use alphaO/3 = 0.2.
                float alphaO = yellowValue/100;

                int colorBtoY = ColorUtil.blendColors(Color.RED,ColorUtil.blendColors(Color.YELLOW,Color.TRANSPARENT,alphaO),alphaO/3);
                backgroundColor = ColorUtil.blendColors(colorBtoY,Color.BLACK,alphaO/3);
            }
            mBackGroundView.setBackgroundColor(backgroundColor);
            // Example: lightValue 30 gives alpha 0.3. The activity's range of 0..80 keeps the
            // overlay at or below alpha 0.8.
            mBackGroundView.setAlpha(lightValue/100);
        }
        // The base Service result lets the system restart the service with a null intent. The null
        // check above skips that case.
        return super.onStartCommand(intent,flags,startId);
    }




    @Override
    public void onDestroy(){
        super.onDestroy();
        // Removes the view that showMask added, so the overlay does not outlive the service.
        mWindowManager.removeView(mBackGroundView);
    }

    public void showMask(){
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // TYPE_APPLICATION_OVERLAY needs overlay permission, which MainActivity checks before it
        // starts the service.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // Not focusable and not touchable, so keys and touches pass through to whatever is
        // underneath. The overlay only changes what is seen.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        // A bare view; onStartCommand and setLAndYValue set its colour and alpha.
        mBackGroundView = new View(this);
        mWindowManager.addView(mBackGroundView,layoutParams);

    }


    private void createSetSeekBarView(){
        // The popup content is inflated once. bindSeekbarView later looks up the two bars inside
        // it.
        mEditLight = LayoutInflater.from(this).inflate(R.layout.edit_light,null);
        mPopupWindow = new PopupWindow(mEditLight, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap)null));
        mPopupWindow.getContentView().setFocusableInTouchMode(true);
        mPopupWindow.getContentView().setFocusable(true);

        mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A single Menu key press (key down, not a repeat) dismisses the popup and
                // consumes the key.
                if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() == 0) && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

    }




    public  void showSetSeekbarView(){
        Log.i("11111","77777777");
        // mLightSeekBar is null until bindSeekbarView has run. On the first call, the popup waits
        // for the overlay's layout pass before it is shown.
        if (mLightSeekBar != null){
            mPopupWindow.showAtLocation(mBackGroundView, Gravity.CENTER,0,0);
            bindSeekbarView();
        }else {
            mBackGroundView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so the popup is shown only once per layout.
                    mBackGroundView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mPopupWindow.showAtLocation(mBackGroundView, Gravity.CENTER,0,0);
                    bindSeekbarView();
                }
            } );
        }

    }

    public  void bindSeekbarView(){
        // Runs on every show, so each call replaces the bars' listeners.
        mLightSeekBar = mEditLight.findViewById(R.id.seek_bar);
        mYellowSeekBar = mEditLight.findViewById(R.id.seek_yellow_bar);
        //初始化进度条
        mLightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same inverted mapping as the activity's bar, which has a max of 80: progress 50
                // gives 100 - 50 - 20 = 30, shown as alpha 0.3. The fromUser flag is not checked,
                // so programmatic changes are applied too.
                lightModel.lightValue = 100- progress -20;
                setLAndYValue(lightModel);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mYellowSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Yellow progress is stored as is, but setLAndYValue does not use it for the
                // colour.
                lightModel.yellowValue = progress;
                setLAndYValue(lightModel);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }


    public void setLAndYValue(LightModel model){
        // Saves the model so MainActivity restores these values the next time it starts.
        Paper.book().write(Global.LYVALUE_PATER,lightModel);
        Log.i("11111","33333333");
        mBackGroundView.setAlpha(model.lightValue/100);
        Log.i("11111","33333333---------"+model.lightValue);
        // Resets the colour to plain black, so any yellow tint set by onStartCommand is gone until
        // the next start intent.
        mBackGroundView.setBackgroundColor(Color.BLACK);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
