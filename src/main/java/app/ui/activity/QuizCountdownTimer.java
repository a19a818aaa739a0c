/*
 * Drives the remaining-time label of the quiz screen from an Android CountDownTimer. Each tick
 * that arrives while the activity is not finishing writes the time left as HH:MM:SS. Once 20
 * minutes or less remain, each tick also asks the activity to blink the timer. onFinish writes
 * "00:00:00".
 */
package app.ui.activity;

import android.os.CountDownTimer;

import com.evsario.insight.activities.TakeQuizActivity;

import java.text.DecimalFormat;
import java.util.Calendar;

public class QuizCountdownTimer extends CountDownTimer {
    public Calendar calendar;
    public final TakeQuizActivity activity;

    public QuizCountdownTimer(TakeQuizActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        calendar = Calendar.getInstance();
        this.activity = activity;
    }

    @Override
    public void onFinish() {
        this.activity.remainingTimeView.setText("00:00:00");
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (!this.activity.isFinishing()) {
            calendar.setTimeInMillis(millisUntilFinished);
            // Hours are the whole hours left; minutes are total minutes minus hours times 60;
            // seconds are total seconds minus total minutes times 60. Example: 3,725,000 ms gives
            // 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, shown as "01:02:05".
            this.activity.remainingTimeView.setText(new DecimalFormat("00").format(
                    (millisUntilFinished / (1000 * 60 * 60))) + ":" +
                    new DecimalFormat("00").format(
                            (millisUntilFinished / (1000 * 60)) -
                                    ((millisUntilFinished / (1000 * 60 * 60)) * 60))
                    + ":" + new DecimalFormat("00").format(
                    (millisUntilFinished / 1000) -
                            ((millisUntilFinished / (1000 * 60)) * 60)));
            // last 20 minutes
            if (millisUntilFinished <= 1200000L) {
                // startTimerBlink is called on every tick inside the last 20 minutes, not once.
                this.activity.startTimerBlink();
            }
        }
    }
}
