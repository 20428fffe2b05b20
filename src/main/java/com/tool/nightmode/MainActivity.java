/*
 * Builds the control screen for a screen-dimming overlay. A switch and two seek bars edit a
 * LightModel that holds a dimming value and a yellow tint value. The model is saved with Paper
 * under LYVALUE_PATER and sent to MaskService by startService whenever it changes. On start, a
 * saved model turns the switch on and is applied again. Touching a bar first checks overlay
 * permission and opens the system setting if it is missing. An ongoing notification is posted
 * again after each change so its title follows the switch.
 */
package com.tool.nightmode;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import com.tool.nightmode.model.LightModel;
import com.tool.nightmode.util.compat.SettingsCompat;
import com.umeng.commonsdk.UMConfigure;

import io.paperdb.Paper;

public class MainActivity extends Activity {
    private Notification mNotification;
    /**
     * The dimming value captured when a yellow drag starts. Dimming is nudged upward only while
     * this is 0.
     */
    private float mTouchLight;
    public SeekBar mLightSeekBar;
    public SeekBar mYellowSeekBar;
    private Switch mSwitch;
    public FrameLayout backgroundView;
    LightModel lightModel;

    private float mXSheet = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Starts the Umeng common SDK for the phone device type with the key from Global, and
        // turns its logging on.
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, Global.UMENG_KEY);
        UMConfigure.setLogEnabled(true);
        setStyleBar();
        mSwitch = findViewById(R.id.on_off_switch);
        mLightSeekBar = findViewById(R.id.seek_bar);
        // The light bar is inverted: progress = 80 - lightValue. lightValue therefore runs 0..80,
        // which MaskService turns into an overlay alpha of at most 0.8.
        mLightSeekBar.setMax(80);
        mYellowSeekBar = findViewById(R.id.seek_yellow_bar);
        // The yellow range 0..100 matches MaskService, which divides yellowValue by 100.
        mYellowSeekBar.setMax(100);

        // Paper must be initialised before initLVData reads the book.
        Paper.init(this);

        // The listeners are attached after initLVData. The restore's setProgress calls report
        // fromUser false, so they save nothing. showNotification runs last so its title reflects
        // the restored switch state.
        addTouchForView();
        initLVData();
        setLightSeekbar();
        setYellowSeekbar();
        showNotification();

    }


    private void setStyleBar() {

        // setStatusBarColor needs API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }


    private void addTouchForView() {
        final View backTouchView = findViewById(R.id.back_ground_touch_view);
        backTouchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Only the activity finishes. MaskService was started with startService, so it
                // keeps running.
                backTouchView.setVisibility(View.GONE);
                MainActivity.this.finish();
            }
        });

        findViewById(R.id.setting_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Log.i("11111","11123123");
            }
        });

        mSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the switch on reloads and reapplies the saved model. If nothing is
                // saved, it only creates a fresh model. Turning it off sends zeros instead.
                if (mSwitch.isChecked()){
                    initLVData();
                }else {
                    LightModel model = new LightModel();
                    model.lightValue = 0;
                    model.yellowValue = 0;
                    // With lightValue 0 the light bar goes to 80 - 0 = 80, its far end.
                    mLightSeekBar.setProgress((int)(mLightSeekBar.getMax()-model.lightValue));
                    mYellowSeekBar.setProgress((int) model.yellowValue);
                    // The zero model is sent but never written to Paper, so the saved settings
                    // come back when the switch is turned on again.
                    setLYValue(model);
                }
                showNotification();
            }
        });
    }

    private void initLVData() {
        // Paper's read returns null when nothing is stored under the key, which is the first-run
        // case.
        lightModel = Paper.book().read(Global.LYVALUE_PATER);
        if (lightModel != null){
            mSwitch.setChecked(true);
            // Inverse mapping example: a stored lightValue of 30 puts the bar at 80 - 30 = 50.
            mLightSeekBar.setProgress((int)(mLightSeekBar.getMax() - lightModel.lightValue));
            mYellowSeekBar.setProgress((int)lightModel.yellowValue);
            setLYValue(lightModel);
        }else {
            lightModel = new LightModel();
        }
    }

    private void setLightSeekbar() {
        mLightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Without overlay permission, the bar still moves, but nothing is stored or sent.
                if (!SettingsCompat.canDrawOverlays(MainActivity.this)){
                    return;
                }
                if (fromUser){
                    // Example: progress 60 gives lightValue 20, which MaskService shows as overlay
                    // alpha 0.2.
                    lightModel.lightValue = mLightSeekBar.getMax() - progress;
                    Paper.book().write(Global.LYVALUE_PATER,lightModel);
                    setLYValue(lightModel);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Any touch on a bar turns the switch on. canCompat may open the permission
                // screen; its result is not used here.
                mSwitch.setChecked(true);
                canCompat();
                showNotification();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    private void setYellowSeekbar() {
        mYellowSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!SettingsCompat.canDrawOverlays(MainActivity.this)){
                    return;
                }
                if (fromUser){
                    // increase light
                    if (progress > lightModel.yellowValue){
                        // While the yellow bar is raised during a drag that began at zero dimming,
                        // each step adds 0.1 to lightValue, up to 10. With alpha 0, the tint would
                        // be invisible. mTouchLight stays fixed for the whole drag, so the nudges
                        // continue. Example: the first nudge gives 0.1 and puts the light bar at
                        // (int)(80 - 0.1) = 79.
                        if (mTouchLight == 0 && lightModel.lightValue < 10){
                            lightModel.lightValue = (float) (lightModel.lightValue+0.1);
                            mLightSeekBar.setProgress((int) (mLightSeekBar.getMax() - lightModel.lightValue));
                        }
                    }
                    // Yellow progress is stored as is (0..100), persisted, then sent to the
                    // service.
                    lightModel.yellowValue = progress;
                    Paper.book().write(Global.LYVALUE_PATER,lightModel);
                    setLYValue(lightModel);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSwitch.setChecked(true);
                canCompat();
                // Taken before any progress change, so it records the dimming as it was when the
                // drag started.
                mTouchLight = lightModel.lightValue;
                showNotification();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Each call starts the service again; MaskService.onStartCommand applies the extras to the
     * overlay. Without overlay permission the service is not started, as its overlay cannot be
     * added.
     */
    private void setLYValue(LightModel model){
        if (!SettingsCompat.canDrawOverlays(this)){
            return;
        }
        Intent intent = new Intent(this,MaskService.class);
        // MaskService reads both extras with getFloatExtra. An extra of another type, or a missing
        // one, falls back to its default of 100 there.
        intent.putExtra(Global.YELLOW_VALUE,model.yellowValue);
        intent.putExtra(Global.LIGHT_VALUE,model.lightValue);
        this.startService(intent);
    }

    /**
     * Returns true when the overlay can be drawn. Otherwise it opens the system screen for
     * granting the permission and returns false.
     */
    private boolean canCompat(){
        if (!SettingsCompat.canDrawOverlays(this)) {
            SettingsCompat.manageDrawOverlays(this);
            return false;
        }
        return true;
    }



    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // Volume keys are consumed, so they do nothing while this activity is in front.
        switch (keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case  KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
                return super.onKeyDown(keyCode,event);

        }
    }

    /**
     * Each call rebuilds and reposts the notification under id 0, replacing the previous one
     * rather than adding another.
     */
    private void showNotification(){

        Intent resultIntent = new Intent(this, MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for request code 0, and tapping the
        // notification opens this activity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same id has no effect, so repeating
            // this on every call is harmless.
            NotificationChannel notificationChannel = new NotificationChannel("default", "default", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(this, notificationChannel.getId());
        } else {
            builder = new Notification.Builder(this);
        }

        builder.build().flags = Notification.FLAG_AUTO_CANCEL;
        // From API 24 on, build() returns the builder's one Notification, so these flags stay on
        // the notification posted below.
        Notification notification = builder.build();
        // FLAG_ONGOING_EVENT keeps the user from swiping the notification away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // The title reads the switch state at call time, which is why the switch and drag handlers
        // call this after changing it.
        builder.setContentTitle(this.getString(mSwitch.isChecked() ? R.string.notification_title_open : R.string.notification_title_pause))
                .setContentText(this.getString(R.string.notification_subtitle))
                .setContentIntent(resultPendingIntent)
                .setNumber(0).setSmallIcon(R.drawable.ic_light)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round))
                .setWhen(System.currentTimeMillis());

        nm.notify(0,builder.build());
    }
}
