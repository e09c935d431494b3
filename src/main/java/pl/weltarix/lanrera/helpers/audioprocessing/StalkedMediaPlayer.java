/*
 * Plays a notification's stored iLBC recording by reading the file, decoding it block by block and
 * streaming the PCM to an AudioTrack on a PlaybackThread, while keeping a coarse EState. Play
 * stops any current playback, records the notification and starts a new thread. Stop flags the
 * thread and releases the track held in aAudioTrack. The thread checks aTerminatePlayback between
 * its steps. A marker near the end of the audio releases the track, tells the notification to
 * stop, stores the finish time and returns the state to IDLE. The MediaPlayer callbacks only set
 * the state.
 */
package pl.weltarix.lanrera.helpers.audioprocessing;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.SystemClock;

import com.quavania.samples.ilbc.ilbc_encoder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.activities.MainActivity;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.model.ANotification;

public class StalkedMediaPlayer implements 
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener
    
{
	/**
	 * null until the first Play and after Clean; Stop sets it to IDLE.
	 */
	protected EState aState;
	protected PlaybackThread aPlaybackThread;
	protected ANotification aCurrentlyPlayedNotification;
	protected AudioTrack aAudioTrack;
	/**
	 * elapsedRealtime in milliseconds when the last recording reached its end marker; -1 until
	 * then.
	 */
	public long aLastMessageFinishTs = -1;
	
    public enum EState 
    {
        IDLE,
        INITIALIZED,
        PREPARING,
        PLAYING
    }


    public StalkedMediaPlayer() 
    {
        // Starting from null makes isPlayerBusy report false.
        SetState(null);
        aPlaybackThread = null;
    }

    public synchronized EState GetState() 
    {
        return aState;
    }
    
    public ANotification getCurrentlyPlayedNotification(){
    	return aCurrentlyPlayedNotification;
    }
    
    /**
     * Always returns OK; a file that fails to read only makes the thread end early.
     */
    public synchronized EOperationStatus Play(ANotification msg) { 
    	// The previous thread is only flagged, not awaited, and its track is released. Setting
    	// aCurrentlyPlayedNotification before starting the new thread makes the old thread's check
    	// at start-up fail.
    	Stop();
    	SetState(EState.PREPARING);
    	this.aCurrentlyPlayedNotification=msg;
        if(aPlaybackThread != null) {
            aPlaybackThread.aTerminatePlayback = true;
        }
        
        aPlaybackThread = new PlaybackThread(msg, "Playback");
 
        aPlaybackThread.start();
       
        return EOperationStatus.OK;
    }

    public synchronized void Stop() {
    	// Pause is only called on an initialized track. The field is nulled so the playback loop
    	// skips further writes, and the thread is flagged so that it ends.
        if(aPlaybackThread != null) {
            aPlaybackThread.aTerminatePlayback = true;
        }
    	if(this.aAudioTrack!=null){
    		if(this.aAudioTrack.getState()==AudioTrack.STATE_INITIALIZED){
    			this.aAudioTrack.pause();
    		}
    		this.aAudioTrack.flush();
    		this.aAudioTrack.release();
    		this.aAudioTrack=null;
    	}
        SetState(EState.IDLE);
    }

    public synchronized void Clean() {
        Stop();
        SetState(null);
    }

    /**
     * Busy means INITIALIZED, PREPARING or PLAYING.
     */
    public boolean isPlayerBusy(){
    	if(GetState()!=null && GetState()!=StalkedMediaPlayer.EState.IDLE)
    		return true;
    	return false;
    }
    @Override
    public void onCompletion(
        MediaPlayer mp)
    {
        SetState(EState.IDLE);
    }


    /**
     * Called when MediaPlayer is ready to play
     *
     * @param mediaPlayer
     */
    @Override
    public synchronized void onPrepared(
        MediaPlayer mediaPlayer) 
    {
        try {
        	SetState(EState.PLAYING);
        }
        catch(Exception exc) 
        {
            exc.printStackTrace();
            SetState(null);
        }
    }
    
    @Override
    public boolean onError(
        MediaPlayer mp,
        int what,
        int extra)
    {
        // Returning false lets MediaPlayer go on to call onCompletion.
        SetState(EState.IDLE);
        return false;
    }


    protected void Initialize() 
    {
        SetState(EState.INITIALIZED);
    }


    protected synchronized void SetState(EState state) 
    {
        
        this.aState = state;
    }

    private class PlaybackThread extends Thread 
    {
        private boolean aTerminatePlayback;
        private ANotification msg;
        
        private PlaybackThread(
            ANotification message, 
            String threadName) 
        {
            super(threadName);
            aTerminatePlayback = false;
            msg = message;
        }

        @Override
        public void run() {            
        	byte[] data = null;
            String recordingFilePath=null;
            String notificationId="";
            // The temporary recording id takes precedence over m_ID in choosing the file.
            if(msg.aTemporaryRecordingId != null){
            	notificationId = msg.aTemporaryRecordingId;
            }else{
            	notificationId = msg.m_ID;
            }
    		recordingFilePath=LanreRaUtils.getRecordingFilePath(notificationId);
            
            // The thread quits if it was flagged or a newer Play has already replaced the current
            // notification.
            if(checkAndTerminate() ||
               msg != aCurrentlyPlayedNotification)
            {
               return;
            }

            if(aPlaybackThread == null){
            	SetState(EState.IDLE);
                return;
            }
            
            ByteArrayOutputStream bos=null;
            FileInputStream fileInputStream=null;
    		try {
    			fileInputStream = new FileInputStream(recordingFilePath);            
    			bos = new ByteArrayOutputStream(1000000);
    			// The file is copied into memory 8096 bytes at a time.
    			byte[] buffer = new byte[8096]; // or other buffer size, depending on estimated message size
    			int read = 0;
    			while ( (read = fileInputStream.read(buffer)) != -1) {
    				bos.write(buffer, 0, read); 
    			}
    			data = bos.toByteArray();
    		}catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}finally{
    			try {
    				if(bos!=null){
    					bos.close();
    				}
    				if(fileInputStream!=null){
    					fileInputStream.close();
    				}
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
        	
    		// nothing to play if the recording could not be read or is empty
    		if(data==null || data.length==0){
    			aTerminatePlayback=true;
    		}
            
            // This also returns when the recording is missing, so data is non-empty below.
            if(checkAndTerminate()) { return; }
            
    		int RECORDER_SAMPLERATE = 8000; 
    		int RECORDER_CHANNELS = AudioFormat.CHANNEL_CONFIGURATION_MONO; 
    		int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT; 
    		
    		// The minimum buffer size is used as the track's own buffer.
    		int bufferSize = AudioTrack.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
    		// This thread's track; it is put in aAudioTrack, where Stop finds it, only when it plays.
    		final AudioTrack track;
    		// In Bluetooth mode the audio goes out on the voice-call stream instead of the music
    		// stream.
    		if(MainActivity.aBluetoothModeOn){
    			track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RECORDER_SAMPLERATE, 
    	                RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING,
                        bufferSize, AudioTrack.MODE_STREAM);
    		}else{
    			track = new AudioTrack(AudioManager.STREAM_MUSIC, RECORDER_SAMPLERATE, 
	                RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING,
                    bufferSize, AudioTrack.MODE_STREAM);
    		}
    		
    		
    		track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
				@Override
				public void onPeriodicNotification(AudioTrack track) {
					// The periodic callback only runs checkAndTerminate, which at most sets the
					// state to IDLE.
					if(PlaybackThread.this.checkAndTerminate()){
					}
				}

				@Override
				public void onMarkerReached(AudioTrack track) {
					// The marker callback runs under the player's lock, so it does not interleave
					// with Play, Stop or the start-up block.
					synchronized(StalkedMediaPlayer.this){
						track.flush();
						if (track != null)
						{
							if(track.getState()==AudioTrack.STATE_INITIALIZED){
								track.stop();
							}
							track.release();
						}
						if(PlaybackThread.this.msg.getNotificationsPlayState()!=ANotification.EPlayState.STOPPED){
							PlaybackThread.this.msg.stopPlayingItself(true);
						}
						StalkedMediaPlayer.this.aLastMessageFinishTs = SystemClock.elapsedRealtime();
						StalkedMediaPlayer.this.SetState(EState.IDLE);
					}
				}
			});
    		// place the notification marker one decoded block before the end of the recording
    		int markerInFrames=data.length;
    		// For example, 3800 bytes of 38-byte blocks gives 100 blocks; with a block length of
    		// 480 this is 100*240-480 = 23520 frames.
    		markerInFrames = markerInFrames/((ilbc_encoder.ModeToNoOfWords.get(Finals.ILBC_MODE))*2);
    		markerInFrames = markerInFrames*ilbc_encoder.ModeToLength.get(Finals.ILBC_MODE)/2 - (ilbc_encoder.ModeToLength.get(Finals.ILBC_MODE)*1);
    		track.setNotificationMarkerPosition(markerInFrames);

            Decoder decoder = new Decoder();
            // The first block is decoded before playing starts, so data can be written as soon as
            // the track starts.
            byte[] decodedData = decoder.decode(data, 0);
    		
            // Checked and started under the player's lock, so a Stop or Play either comes first and
            // this track is released here, or comes after and releases it from aAudioTrack.
            synchronized(StalkedMediaPlayer.this){
            	if(checkAndTerminate()) { track.release(); return; }

            	aAudioTrack = track;
            	track.play();
            	SetState(EState.PLAYING);
            }
            
            track.write(decodedData, 0, decodedData.length);
            
    		int audioPlaybackPart = 1;
    		int totalBytesSent = 0;
    		int apprSize = data.length;
    		
            while (!checkAndTerminate()) 
            {
            	// Each pass decodes the next block; an empty result means the data has run out and
            	// ends the loop.
            	decodedData = decoder.decode(data, audioPlaybackPart);
            	audioPlaybackPart++; 
            	
            	if(decodedData.length > 0)
            	{
            		try
            		{
                		if(totalBytesSent > (apprSize - 150)) {
                		}
                		
                		// This uses the field rather than track, so once Stop has nulled it
                		// further blocks are skipped.
                		if(aAudioTrack != null) {
	                		aAudioTrack.write(decodedData, 0, decodedData.length);
                		}
                		totalBytesSent += 38; //38 bytes per encoded iLBC block
            		}catch (Exception e) {
            			e.toString();
					}
            	}
            	else
            	{
            		break;
            	}
            }        
            // This runs once all blocks are written; the marker callback does the track cleanup
            // when playback reaches the end.
            SetState(EState.IDLE);
        }

        /**
         * Terminates the playback if needed
         *
         * @return true if terminated and false otherwise
         */
        private boolean checkAndTerminate() {
            // Every true result also sets the state to IDLE.
            if(aTerminatePlayback) 
            {
                SetState(EState.IDLE);
                return true;
            }
            return false;
        }

    }
}
