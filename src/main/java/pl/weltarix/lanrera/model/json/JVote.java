package pl.weltarix.lanrera.model.json;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.lanrera.R;

import java.util.Locale;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.helpers.LanreRaToast;

public class JVote {

    /**
     * Types of votes that received
     */
    public enum EVoteType{

        STAR,
        PLUS,
        MINUS
    }

    /**
     * Type of the received vote
     */
    public EVoteType type;

    public String author;

    public long time;

    // Helper constructor to map from string to proper enum type
    public JVote(String type, String author, long time) {
        // valueOf throws IllegalArgumentException for an unknown name instead of returning null,
        // so this never yields a null type. A null type string throws NullPointerException.
        // Locale.US keeps the uppercasing independent of the device locale.
        this(EVoteType.valueOf(type.toUpperCase(Locale.US))!= null?EVoteType.valueOf(type.toUpperCase(Locale.US)):null, author, time);
    }

    public JVote(EVoteType type, String author, long time) {
        this.type = type;
        this.author = author;
        this.time = time;
    }

    /**
     * Timer used to display toasts to the user about received votes
     */
    private static CountDownTimer pVoteTimer = null;
    /**
     * Information about number of pluses recently received
     */
    public static int pPlusesReceived = 0;
    /**
     * Information about number of minuses recently received
     */
    public static int pMinusesReceived = 0;
    /**
     * Information about number of stars recently received
     */
    public static int pStarsReceived = 0;

    /**
     * Makes a new instance of the CountDownTimer that collects information about received votes
     * and then after appropriate time displays information to the user by LanreRaToast.
     *
     * @param activityContext The context of the application that is currently running.
     */
    public static void startVoteDisplayTimer(final Context activityContext) {
        // Votes arrive on the push thread, which has no Looper for the timer: start it on the main one.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { startVoteDisplayTimer(activityContext); } });
            return;
        }
        // Only one timer runs at a time. Votes arriving while it runs are only counted, and all
        // counts are shown together about 10 seconds after the first call. The context from that
        // first call is the one used.
        if (pVoteTimer == null) {
            // The interval equals the total time, so the only useful callback is onFinish.
            pVoteTimer = new CountDownTimer(Finals.VOTES_RECEIVED_TIME, Finals.VOTES_RECEIVED_TIME) {
                public void onTick(long millisUntilFinished) {
                    //Do nothing here
                }

                public void onFinish() {
                    String text = activityContext.getString(R.string.vote_received_part1);
                    String separator = ", ";

                    // Each count is appended only when above zero and is reset right after. For
                    // example, 2 pluses and 1 star give part1, then part2 with 2, then part4 with
                    // 1.
                    if (pPlusesReceived > 0) {
                        text += separator + activityContext.getString(R.string.vote_received_part2).replace("{0}", String.valueOf(pPlusesReceived));
                        pPlusesReceived = 0;
                    }
                    if (pMinusesReceived > 0) {
                        text += separator + activityContext.getString(R.string.vote_received_part3).replace("{0}", String.valueOf(pMinusesReceived));
                        pMinusesReceived = 0;
                    }
                    if (pStarsReceived > 0) {
                        text += separator + activityContext.getString(R.string.vote_received_part4).replace("{0}", String.valueOf(pStarsReceived));
                        pStarsReceived = 0;
                    }
                    LanreRaToast.makeToast(activityContext, text).show();

                    // Cleared last so that the next call starts a fresh timer.
                    pVoteTimer = null;
                }
            }.start();
        }
    }
}
