/*
 * Lets the user set a sleep delay in hours and minutes, stores its start time and length through
 * PlaybackController, and schedules a broadcast alarm with the pause action for when the delay
 * ends. While the dialog is shown, a CountDownTimer calls refreshTime every 30 seconds to show the
 * time left from those stored values, locking the fields while a timer runs. Reset clears the
 * stored length and cancels the alarm; Start checks the fields, stores the new values, replaces
 * any earlier alarm and closes.
 */
package com.quavilor.music.dialog;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.quavilor.music.R;
import com.quavilor.music.util.PlaybackController;
import com.quavilor.music.util.Toaster;
import com.quavilor.music.util.Utils;

import java.util.Calendar;

public class SleepTimerDialog extends Dialog implements View.OnClickListener {
    private EditText hoursEditText;
    private EditText minutesEditText;

    private int minutes;
    private int hours;

    /**
     * Shared between steps: setEndTime moves it to the end time and startTimer then hands it to
     * scheduleAlarm, so those two calls must run in that order.
     */
    Calendar calendar;
    private final int defaultLimit = 90;
    /**
     * scheduleAlarm and cancelAlarm use the same request code, so both resolve to one
     * PendingIntent; extras play no part in PendingIntent matching, so the cancel intent without
     * the ALARM flag still matches.
     */
    private final int requestCode = 1002;
    private Context context;

    public SleepTimerDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_time_picker);
        setCancelable(false);
        this.context = context;
        initViews();
        startCountdown();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The countdown stopped at dismiss runs again while the dialog shows.
        timer.cancel();
        timer.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A dismissed dialog stops counting, so the timer no longer holds it.
        timer.cancel();
    }

    private void initViews() {
        hoursEditText = (EditText) findViewById(R.id.myEditTextHours);
        minutesEditText = (EditText) findViewById(R.id.myEditTextMinutes);
        findViewById(R.id.myButtonReset).setOnClickListener(this);
        findViewById(R.id.myButtonStart).setOnClickListener(this);
    }

    /**
     * Time left in minutes is the stored length minus whole minutes elapsed since the stored start
     * second; e.g. length 30 with 125 s elapsed gives 30 - 125/60 = 28, shown as 0 h 28 min. With
     * nothing stored, or once length*60 seconds have passed, both fields show 0.
     */
    public void refreshTime() {
        int time = 0;
        calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis() / 1000;

        if (PlaybackController.getSleepStartTime(context) > 0 && PlaybackController.getSleepMinutes(context) > 0) {
            int curr = (int) (currentTime - (PlaybackController.getSleepStartTime(context)));
            if (curr > 0) {
                if (curr < PlaybackController.getSleepMinutes(context) * 60) {
                    time = PlaybackController.getSleepMinutes(context) - curr / 60;
                }
            }
        }

        hours = time / 60;
        minutes = time % 60;

        hoursEditText.setText(hours + "");
        minutesEditText.setText(minutes + "");

        // The fields are locked only while time remains, so a running timer can't be edited until
        // Reset.
        if ((hours > 0 || minutes > 0)) {
            hoursEditText.setEnabled(false);
            minutesEditText.setEnabled(false);
        } else {
            hoursEditText.setEnabled(true);
            minutesEditText.setEnabled(true);
        }
    }

    private void setEndTime(int hours, int minutes) {
        calendar = Calendar.getInstance();
        //store start_time
        long currentTime = (int) (calendar.getTimeInMillis() / 1000);
        PlaybackController.setSleepStartTime(context, (int) currentTime);
        calendar.add(Calendar.HOUR, hours);
        calendar.add(Calendar.MINUTE, minutes);
    }

    public void scheduleAlarm(Context context, Calendar calendar) {
        Intent intent = new Intent("com.quavilor.music.service.NOTIFY_PAUSE");
        Bundle bundle = new Bundle();
        //mark if alarm intent or normal broadcast
        bundle.putBoolean("ALARM", true);
        intent.putExtras(bundle);

        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for this request code and replaces
        // its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device to deliver the broadcast.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    public void cancelAlarm(Context context) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode,
                new Intent("com.quavilor.music.service.NOTIFY_PAUSE"), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    private void startCountdown() {
        long countTime = 15552000L;
        //refresh the remaining time every 30 seconds
        timer = new CountDownTimer(countTime, 30000) {
            @Override
            public void onTick(long millisUntilFinished) {
                refreshTime();
            }

            @Override
            public void onFinish() {
            }
        };
        if (timer != null) {
            timer.cancel();
            timer.start();
        }
    }

    CountDownTimer timer;

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myButtonReset:
                hoursEditText.setEnabled(true);
                minutesEditText.setEnabled(true);
                // -1 fails the positive-length check in refreshTime, so the display drops to 0 and
                // the fields stay editable.
                PlaybackController.setSleepMinutes(context, -1);
                refreshTime();
                cancelAlarm(context);
                PlaybackController.setSleepTimeEnabled(context, false);
                break;
            case R.id.myButtonStart:
                startTimer();
                break;
            default:
                break;
        }
    }

    private void startTimer() {
        hours = Utils.parseIntText(hoursEditText);
        minutes = Utils.parseIntText(minutesEditText);
        // Zero hours and zero minutes are refused with a toast and the dialog stays open.
        if (minutes == 0 && hours == 0) {
            Toaster.getInstance(context).show(context.getString(R.string.msg_check_time));
            return;
        }

        setEndTime(hours, minutes);
        // The length is stored in minutes, e.g. 1 h 30 min stores 90, the unit refreshTime reads
        // back.
        PlaybackController.setSleepMinutes(context, (hours * 60 + minutes));
        // Any earlier alarm is cancelled first, so starting again replaces the previous pause
        // time.
        cancelAlarm(context);
        scheduleAlarm(context, calendar);
        PlaybackController.setSleepTimeEnabled(context, true);
        dismiss();
    }
}
