package pl.weltarix.lanrera.model;

import android.os.CountDownTimer;
import android.os.SystemClock;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.helpers.LanreRaUtils;

/**
 * Base for messages, warnings and advertisements. It holds playback state, carousel flags and the
 * local expiry time. Play and stop changes lock on this object.
 */
public abstract class ANotification {

    public static interface IPlayStateListener {
        public void onStartedPlaying();

        public void onStoppedPlaying();

        public void onPlaybackUpdate(int elapsedMilis, int recordingTotalLengthMilis);
    }
    public enum ERating {
        PLUS, MINUS, NONE
    }


    /** BaseClass for listening for "expired" state change */
    public static interface IExpiredStateChangedListener {
        /** Called when notification has expired in carousel
         * (was in carousel for 3 or more minutes) */
        public void onExpired();

        /** Called when notification has been marked as helpful ('+ rated') */
        public void onMarkedAsHelpful();
    }

    public static enum ENotificationType {
        MESSAGE,
        WARNING,
        ADVERTISEMENT
    }

    public enum EPlayState {
        PLAYING,
        STOPPED
    }

    /**
     * ID of the Notification object
     */
    public String m_ID;

    /**
     * Creator of the Notification
     */
    public final MUserItem m_Creator;

    public ENotificationType aNotificationType;

    /**
     * dispatcher who sent the notification
     */
    public String m_ServedBy;

    private EPlayState aPlayState = EPlayState.STOPPED;

    //flag indicating whether Notification has been added to carousel
    public boolean aIsNewInCarousel = false;

    //flag indicating whether Notification is currently in carousel
    public boolean aIsInCarousel = false;

    /** Flag indicating this is a 'mock notification'. It is a sign that
     * notification was statically created as an element of carousel.
     */
    public boolean aIsMockNotification = false;

    /** Notification will register listener via this member
     *  variable in order to get callbacks with playback
     *  progress */
    public IPlayStateListener aPlayStateListener;

    public long aTimeInCarousel = 0;

    /** Flag indicating if notification has expired locally. */
    public boolean aExpired = false;

    /** Reference to notification expired listener */
    protected IExpiredStateChangedListener aExpiredListener;

    /** Time moment when the notification was put in the queue */
    public long aPutToQueueTimestamp = -1;

    /** Flag set to true if recording has been sent to server */
    public boolean aIsSent = true;

    /** This Id is used as a first step of recording file naming.
     *  The recording is stored under this value until it gets
     *  renamed to the notification's ID.
     */
    public String aTemporaryRecordingId = null;

    /** This flag is set to true if notification was created by user who is currently
     * logged in to the app */
    public boolean aIfCreatedByCurrentUser = false;


    public ANotification(final String ID, final MUserItem creator, final ENotificationType notificationType) {
        m_ID = ID;
        m_Creator = creator;
        aNotificationType = notificationType;
    }

    /**
     * Locking makes reading the play state and acting on it one step.
     */
    public void startStopItself() {
        synchronized (this) {
            if (aPlayState == EPlayState.STOPPED) {
                playItself();
            } else {
                stopPlayingItself();
            }
        }
    }

    public void playItself() {
        synchronized (this) {
            LanreRaUtils.logToFile(DataLinkManager.s_Context, "length of the notification(in ms): " + this.getRecordingLength());
            // Java monitors are reentrant, so the inner lock on the same object does not block.
            synchronized (this) {
                // Plays only while in the carousel; otherwise nothing happens. If playMessage
                // fails, stopPlayingItself undoes the state, the timer and the listener call, and
                // stops the DataLink.
                if (aIsInCarousel) {
                    aPlayState = EPlayState.PLAYING;
                    if (aPlayStateListener != null) {
                        aPlayStateListener.onStartedPlaying();
                    }
                    startPlaybackTimer();
                    EOperationStatus os = DataLinkManager.getInst().playMessage(this);
                    if (os != EOperationStatus.OK) {
                        stopPlayingItself();
                    }
                }
            }
        }
    }

    public void stopPlayingItself() {
        synchronized (this) {
            // The default stops playback both locally and in the DataLink stack.
            stopPlayingItself(false);
        }
    }

    /** Stop playback locally only \ locally and in DataLink stack */
    public void stopPlayingItself(boolean isStoppedLocally) {
        synchronized (this) {
            // Outside the carousel this does nothing, so the play state and timer stay as they
            // are.
            if (aIsInCarousel) {
                aPlayState = EPlayState.STOPPED;
                if (aPlaybackTimer != null) {
                    aPlaybackTimer.cancel();
                    aPlaybackTimer = null;
                }
                if (aPlayStateListener != null) {
                    aPlayStateListener.onStoppedPlaying();
                }
                // With true, only local state is reset and the DataLink stack is not told to stop.
                if (!isStoppedLocally) {
                    DataLinkManager.getInst().getDataLink().StopPlaying(true);
                }
            }
        }
    }

    public EPlayState getNotificationsPlayState() {
        return aPlayState;
    }

    /**
     * Renames the recording file from the temporary id to m_ID. The temporary id is cleared only
     * on success, so a failed rename is retried on the next call.
     */
    public synchronized void renameRecording() {
        if ((aTemporaryRecordingId != null) && (m_ID != null)) {
            if (StorageInfo.renameFile(aTemporaryRecordingId, m_ID, StorageInfo.EFileType.RECORDING)) {
                aTemporaryRecordingId = null;
            }
        }
    }

    /** Returns the length of the notification's recording
     * Prefers using temp recording id */
    public int getRecordingLength() {
        long recordingBytesCount;
        // The temporary id wins because the file stays under it until renamed. Returns -1 when
        // neither id is set or the file length is -1.
        if (aTemporaryRecordingId != null) {
            recordingBytesCount = StorageInfo.getFileLength(aTemporaryRecordingId, StorageInfo.EFileType.RECORDING);
        } else if (m_ID != null) {
            recordingBytesCount = StorageInfo.getFileLength(m_ID, StorageInfo.EFileType.RECORDING);
        } else {
            return -1;
        }

        if (recordingBytesCount == StorageInfo.FILE_DOESNT_EXIST) {
            return -1;
        } else {
            return (LanreRaUtils.getRecordingLength(recordingBytesCount, true));
        }

    }

    /**
     * Removable once outside the carousel and more than 300000 ms (5 minutes) have passed since
     * queuing. The timestamp must come from SystemClock.elapsedRealtime().
     */
    public boolean checkIfValidForQueueRemoval() {
         return (!aIsInCarousel &&
                (SystemClock.elapsedRealtime() - aPutToQueueTimestamp > Finals.TIME_TO_LIVE_IN_QUEUE));
    }

    /** Updates local timer tracking time spent in carousel. Checks
     * if appropriate time in carousel has passed and marks notification
     * as expired if so. Returns false while the notification has not expired yet */
    public boolean doExpiringTick(int tickLength) {
        // Returns true on the tick that expires and on every later one. Expiry comes at 180000 ms
        // (3 minutes): with 1000 ms ticks, the 180th tick expires it.
        boolean ifExpired = true;
        aTimeInCarousel += tickLength;
        if (!aExpired) {
            if (aTimeInCarousel < Finals.TIME_TO_LIVE_FOR_NOTIFICATION) {
                ifExpired = false;
            }
            else {
                aExpired = true;
                if (aExpiredListener != null) {
                    aExpiredListener.onExpired();
                }
                // Cleared after one call, so onExpired fires at most once.
                aExpiredListener = null;
            }
        }
        return ifExpired;
    }

    /**
     * After expiry no listener is accepted and false is returned, since onExpired would never
     * come.
     */
    public boolean setExpiringListener(IExpiredStateChangedListener aExpiredListener) {
        if (aExpired) {
            return false;
        } else {
            this.aExpiredListener = aExpiredListener;
            return true;
        }
    }

    private CountDownTimer aPlaybackTimer;

    /**
     * Only one timer runs at a time. It ticks every 100 ms for the recording length and measures
     * elapsed time from elapsedRealtime.
     */
    private void startPlaybackTimer() {
        if (aPlaybackTimer == null) {
            final int recordingDuration = this.getRecordingLength();

                    aPlaybackTimer = new CountDownTimer(recordingDuration, Finals.PLAYBACK_PROGRESS_BAR_TIME_INTERVALS) {
                        long startTimeStamp = SystemClock.elapsedRealtime();
                        int elapsedMs;

                        @Override
                        public void onTick(long millisUntilFinished) {
                            elapsedMs = (int) (SystemClock.elapsedRealtime() - startTimeStamp);
                            if (aPlayStateListener != null) {
                                aPlayStateListener.onPlaybackUpdate(elapsedMs, recordingDuration);
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (aPlayStateListener != null) {
                                // At the end the full length is reported, so progress ends at the
                                // total.
                                aPlayStateListener.onPlaybackUpdate(recordingDuration, recordingDuration);
                            }
                        }
                    }.start();

        }
    }

}
