package net.dorrilin.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.dorrilin.ardsleyschools.Api;
import net.dorrilin.ardsleyschools.PLUtil;
import net.dorrilin.ardsleyschools.R;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.util.VolleyFuture;

public class MessageAudioPlayer extends RelativeLayout implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {

    /**
     * listener notified when the message audio has been loaded
     * and the MediaPlayer is ready, or when loading it failed
     */
    public interface MessageAudioListener {
        public void onMessageAudioLoaded();
    }

    // private members
    private static int MESSAGE_ID_NOT_SET = -1;
    /**
     * Resource namespace URI used to read the custom messageId and audioLength attributes.
     */
    private static String namespace = "http://schemas.android.com/apk/res";

    private ImageButton startButton;
    private ImageButton playButton;
    private SeekBar audioSeekbar;
    private TextView audioDuration;

    private boolean isInitialized = false;
    private boolean hasAudio = false;
    private MessageAudioListener messageAudioListener;

    // XML attribute values
    private int messageId;
    private double audioLength;

    // Player fields
    // maintain a local copy to avoid IllegalStateException
    // when calling getDuration or getCurrentPosition when MediaPlayer is not prepared/initialized
    private int playerTotalDuration;
    private int totalDuration;
    private MediaPlayer mediaPlayer;
    private Handler mediaHandler = new Handler();
    private Handler loadAudioHandler = null;
    private HandlerThread loadAudioThread = null;
    private boolean isPlaying = false;
    private Integer updateInMilliseconds = 1;
    private boolean isLoaded = false;
    private boolean isMediaPlayerInitialized = false;
    private Handler audioLoadedHandler;

    private Runnable mLoadAudioTask = new Runnable() {
        @Override
        public void run() {
            try {
                VolleyFuture<File> voicemailFuture = new VolleyFuture<File>(getContext());
                Future<File> futureAudioResult = Api.InboxAudioGet(messageId, voicemailFuture);
                // block until data is available
                File audioResult = futureAudioResult.get();
                Message message = new Message();
                // Only the path crosses threads; the file is opened later on the handler's thread.
                message.obj = audioResult.getPath();
                audioLoadedHandler.sendMessage(message);
            } catch (InterruptedException | ExecutionException ex) {
                // voicemailFuture has shown the error; a later play press loads the audio again
                mediaHandler.post(mAudioFailedTask);
            }
        }
    };
    /**
     * Ends a failed load on the UI thread
     * */
    private Runnable mAudioFailedTask = new Runnable() {
        public void run() {
            isLoaded = true;
            loadAudioThread.quit();
            loadAudioThread = null;
            messageAudioListener.onMessageAudioLoaded();
        }
    };
    /**
     * Periodically updates the remaining time label and seekbar
     * */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // Stops the self-reposting loop once closePlayer has released the player, since
            // getCurrentPosition may not be called then.
            if(!isMediaPlayerInitialized) {
                return;
            }

            long currentDuration = mediaPlayer.getCurrentPosition();

            // Remaining whole seconds, e.g. 65000 ms total with 20500 ms played gives (65000 -
            // 20500) / 1000 = 44.
            int secondsRemaining = (playerTotalDuration-(int)currentDuration)/1000;
            String formattedTimeRemaining = PLUtil.formatTimeString(secondsRemaining);
            audioDuration.setText(formattedTimeRemaining);
            int progress = (int) (currentDuration);
            audioSeekbar.setProgress(progress);

            // Running this thread every 1 millisecond
            mediaHandler.postDelayed(this, updateInMilliseconds);
        }
    };

    /**
     * Polls until the audio has been loaded
     * */
    private Runnable mWaitForAudioTask = new Runnable() {
        public void run() {
            // Only keeps rescheduling itself until audioLoadedHandler or mAudioFailedTask sets
            // isLoaded; it does no other work.
            if(!isLoaded) {
                // post to handler until audio is loaded
                mediaHandler.postDelayed(this, 10);
            }
        }
    };

    /**
     * For a view made in code; it has no XML attributes, so init gives its values.
     */
    public MessageAudioPlayer(Context context) {
        super(context);
        inflateView(context, null);
    }

    public MessageAudioPlayer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflateView(context, attributeSet);
    }

    public MessageAudioPlayer(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        inflateView(context, attributeSet);
    }

    // set message audio listener to handle async audio load completion
    public void setMessageAudioListener(MessageAudioListener messageAudioListener) {
        this.messageAudioListener = messageAudioListener;
    }

    /**
     * inflate the view from XML layout and load
     * the XML attribute values, the listeners for the controls
     */
    protected void inflateView(Context context, AttributeSet attributeSet){
        // Both XML constructors call this method; the flag keeps the layout from being inflated
        // twice into this view.
        if(!isInitialized) {
            // inflate the layout view
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.audio_player, this);

            // get controls
            startButton = (ImageButton) findViewById(R.id.btnStart);
            playButton = (ImageButton) findViewById(R.id.btnPlay);
            audioSeekbar = (SeekBar) findViewById(R.id.seekBar);
            audioDuration = (TextView) findViewById(R.id.total_duration);

            // get attribute values
            if(attributeSet != null) {
                messageId = attributeSet.getAttributeIntValue(namespace, "messageId", MESSAGE_ID_NOT_SET);
                audioLength = attributeSet.getAttributeFloatValue(namespace, "audioLength", 0);
            }

            final LinearLayout messageAudioAttachRow = (LinearLayout) findViewById(R.id.message_audio_attach_row);
            final LinearLayout messageAudioPlayRow = (LinearLayout) findViewById(R.id.message_audio_play_row);

            // Tapping the attach row and tapping the start button both swap to the play row and
            // trigger the same first play.
            messageAudioAttachRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // hide the attach row
                    // set visibility of other rows
                    messageAudioPlayRow.setVisibility(View.VISIBLE);
                    v.setVisibility(View.GONE);

                    // Open the player
                    playRecording();
                }
            });

            startButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // hide the attach row
                    // set visibility of other rows
                    messageAudioPlayRow.setVisibility(View.VISIBLE);
                    messageAudioAttachRow.setVisibility(View.GONE);
                    // Open the player
                    playRecording();
                }
            });

            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    playRecording();
                }
            });

            audioSeekbar.setOnSeekBarChangeListener(this);
            isInitialized = true;
        }
    }

    /**
     * load the view with required data
     * before or after the view is loaded
     */
    protected void loadView(){
        // A zero or negative length, including the XML default of 0, marks the message as having
        // no audio.
        hasAudio = audioLength > 0;

        if(hasAudio) {
            // audioLength is truncated toward zero, e.g. 12.9 becomes 12; formatTimeString
            // receives this value, so it is treated as the same unit as the (ms / 1000) values
            // used elsewhere.
            totalDuration = (int) this.audioLength;
            // Guards against creating a second player when init runs after the player is already
            // set up.
            if(!isMediaPlayerInitialized) {
                openPlayer();
            }
        } else {
            totalDuration = 0;
        }
    }

    /**
     * initialize the required fields
     */
    public void init(int messageId, double messageDuration) {
        this.messageId = messageId;
        this.audioLength = messageDuration;
        loadView();
    }

    /**
     * Create the media player
     */
    public void openPlayer() {
        // Needs a message id from XML or init and a positive length from loadView; otherwise
        // nothing is fetched and playRecording stays a no-op.
        if(messageId != MESSAGE_ID_NOT_SET && hasAudio) {
            // One load at a time; the thread is quit and cleared when its load ends.
            if(loadAudioThread != null) {
                return;
            }
            // load audio on separate thread of execution
            loadAudioThread = new HandlerThread("LoadAudioThread");

            loadAudioThread.start();
            loadAudioHandler = new Handler(loadAudioThread.getLooper());

            // handler to initialize MediaPlayer in UI thread from loadAudioTask in thread's message queue
            audioLoadedHandler = new Handler() {
                // Specify what needs to be done for every incoming message
                @Override
                public void handleMessage(Message msg) {
                    // Set before the file is opened, so mWaitForAudioTask stops polling even when
                    // opening or preparing below throws.
                    isLoaded = true;
                    loadAudioThread.quit();
                    loadAudioThread = null;
                    String audioFilePath = (String)msg.obj;
                    FileInputStream fis = null;

                    try {
                        fis = new FileInputStream(audioFilePath);
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(fis.getFD());
                        // prepare() is synchronous and runs here on the thread that created this
                        // Handler, so a large file blocks that thread until decoding is ready.
                        mediaPlayer.prepare();
                        mediaPlayer.setOnCompletionListener(MessageAudioPlayer.this);
                        mediaPlayer.setVolume(1, 1);
                        // Milliseconds; the seekbar max and the remaining-time maths all use this
                        // value, while the label reset uses totalDuration instead.
                        playerTotalDuration = mediaPlayer.getDuration();
                        // make sure you update seekbar on UI thread
                        audioSeekbar.setMax(playerTotalDuration);
                        // initialize the UI components
                        String formattedTimeRemaining = PLUtil.formatTimeString(totalDuration);
                        audioDuration.setText(formattedTimeRemaining);
                        audioSeekbar.setProgress(0);
                        isMediaPlayerInitialized = true;
                        // The listener is only called after a successful prepare; if none was set
                        // through setMessageAudioListener this call throws, after
                        // isMediaPlayerInitialized is already true.
                        messageAudioListener.onMessageAudioLoaded();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // the player keeps its own copy of the descriptor
                        try {
                            if (fis != null) fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            // The download runs on the loader thread and blocks in Future.get until the file
            // arrives.
            loadAudioHandler.postAtFrontOfQueue(mLoadAudioTask);
            mediaHandler.post(mWaitForAudioTask);
        } else {
            PLLog.debug("openPlayer did not create MediaPlayer instance because hasAudio=" + hasAudio + "=="  + 0 + " or MESSAGE_ID_NOT_SET=" + MESSAGE_ID_NOT_SET);
        }
    }

    /**
     * Release the mediaplayer resources
     */
    public void closePlayer() {
        mediaHandler.removeCallbacks(mUpdateTimeTask);
        // The player is paused first and the flag cleared so later play presses reopen the player
        // rather than touching the released instance.
        if(isMediaPlayerInitialized) {
            pauseRecording();
            mediaPlayer.stop();
            mediaPlayer.release();
            isMediaPlayerInitialized = false;
        }
    }

    /**
     * Toggle play and pause of recording
     */
    public void playRecording() {
        if(isPlaying) {
            isPlaying = false;
            playButton.setImageResource(R.drawable.message_audio_play_button);
            // Pauses without checking isMediaPlayerInitialized; isPlaying is only set true after a
            // successful start, so the player exists here.
            mediaPlayer.pause();
            // remove message Handler from updating progress bar
            mediaHandler.removeCallbacks(mUpdateTimeTask);
        } else{
            try{
                // open or connect to voicemail fileInputStream to play
                if(!isMediaPlayerInitialized) {
                    // The first press only starts loading; playback begins on a later press after
                    // the player is prepared.
                    openPlayer();
                } else {
                    mediaPlayer.start();
                    isPlaying = true;
                    // show pause icon
                    playButton.setImageResource(R.drawable.message_audio_pause_button);
                    // updating progress bar
                    updateProgressBar();
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Pause the recording if it is playing
     */
    public void pauseRecording() {
        if(isMediaPlayerInitialized && isPlaying) {
            // show play icon
            playButton.setImageResource(R.drawable.message_audio_play_button);
            // pause recording
            mediaPlayer.pause();
            isPlaying = false;
            // remove message Handler from updating progress bar
            mediaHandler.removeCallbacks(mUpdateTimeTask);
        }
    }

    /**
     * Update timer on seekbar
     * */
    public void updateProgressBar() {
        mediaHandler.postDelayed(mUpdateTimeTask, updateInMilliseconds);
    }

    /**
     * When user starts moving the progress handler
     * */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        mediaHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * When user stops moving the progress hanlder
     * */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The tick is removed again so that exactly one mUpdateTimeTask chain is running after
        // updateProgressBar reposts it below.
        mediaHandler.removeCallbacks(mUpdateTimeTask);
        int newSeekbarProgress = seekBar.getProgress();

        // Setting label time and seekbar
        int secondsRemaining = (playerTotalDuration-newSeekbarProgress)/1000;
        String formattedTimeRemaining = PLUtil.formatTimeString(secondsRemaining);
        audioDuration.setText(formattedTimeRemaining);

        // Update MediaPlayer to new progress, once it is loaded
        if(isMediaPlayerInitialized) {
            mediaPlayer.seekTo(newSeekbarProgress);
        }

        updateProgressBar();
    }

    /**
     * On Playback completion, reset the audio player
     * UI elements: play button image, SeekBar progress, audio duration label
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // remove message Handler from updating progress bar
        mediaHandler.removeCallbacks(mUpdateTimeTask);
        // revert back to play icon
        playButton.setImageResource(R.drawable.message_audio_play_button);
        // The player stays prepared after completion, so the next play press restarts from the end
        // position handled by MediaPlayer.
        isPlaying = false;
        // reset progress bar to beginning
        audioSeekbar.setProgress(0);
        // reset UI display of audio duration to original duration
        String formattedTimeRemaining = PLUtil.formatTimeString(totalDuration);
        audioDuration.setText(formattedTimeRemaining);
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // seeking is handled in onStopTrackingTouch
    }
}
