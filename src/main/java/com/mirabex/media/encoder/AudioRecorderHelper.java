/*
 * Records mono 16-bit microphone audio to a file through PCMAudioHelper, plays such a file back
 * through AudioTrack, and converts it to AAC with an ffmpeg-based encoder. Each of these runs on
 * its own new thread. Results reach the caller only through StatusListener callbacks, which run on
 * those worker threads. Recording and playback share one stop flag, one sample buffer and the
 * format fields, so they are meant to run one at a time. calculateDuration works only after a
 * start call has created pcmAudioHelper.
 */
package com.mirabex.media.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.mirabex.media.encoder.ffmpeg.PCMtoAACToFileEncoder;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Запись и воспроизведение PCM, преобразование аудио в AAC в фоновом потоке.
 */
public class AudioRecorderHelper {

    /**
     * The PCM file that recording writes, playback reads, and encode takes as input.
     */
    private String wavePath;
    private String aacPath;
    private StatusListener statusListener;
    
    private AudioRecord audioRecord;
    private AudioTrack  audioTrack;
    private int sampleRate;
    private int channelConfig;
    private int audioFormat;
    private int bufferSize;
    /**
     * Shared by recording and playback. Its length is the element count passed to reads.
     */
    private short[] audioBuffer;
    private PCMAudioHelper pcmAudioHelper;
    
    /**
     * Cleared by each start call and set by the stop methods. The worker loops check it between
     * reads.
     */
    private AtomicBoolean needStopThread = new AtomicBoolean();
    
    /**
     * pcmAudioHelper is null until startPlay or startRecord has run.
     */
    public int calculateDuration(){
    	return  pcmAudioHelper.calculateDuration();
    }

    /**
     * Listed from highest to lowest, so the first rate the device accepts is the highest one.
     */
    public static final int[] SAMPLE_RATES = {
        48000, 
        44100, 
        32000,
        22050, 
        16000, 
        11025, 
        8000 
    };
    
    /**
     * Every callback is invoked from a worker thread, not the thread that started the work.
     */
    public interface StatusListener {

        void onReceiveData(short[] audioBuffer, int readedCount);

        void onStopRecord(boolean success);

        void onEncoded(boolean success);
    }

    public AudioRecorderHelper(String wavePath, String aacPath,
			StatusListener statusListener) {
		this.statusListener = statusListener;
		this.wavePath = wavePath;
		this.aacPath = aacPath;
	}

	/**
	 * Tries each rate until getMinBufferSize returns a positive size, since error codes are
	 * negative. As a side effect it sets channelConfig, audioFormat and bufferSize. If 48000 is
	 * rejected but 44100 is accepted, the result is 44100. If no rate is accepted, the result is
	 * 0.
	 */
	private int selectSampleRateByBufferSize(){
        int sampleRate = 0;
        
        channelConfig = AudioFormat.CHANNEL_IN_MONO;
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        
        for(int i = 0; i < SAMPLE_RATES.length; i++){
            sampleRate = SAMPLE_RATES[i];
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            if(bufferSize > 0){
                break;
            }
            // Reset so that a rejected last rate is not returned as if it were valid.
            sampleRate = 0;
        }
        
        return sampleRate;
    }
    
    /**
     * Takes the rate, channel layout and encoding from the file header and sizes the buffer with
     * AudioTrack.getMinBufferSize. The result is false, and no thread starts, when the file can't
     * be opened or no valid size comes back.
     */
    public boolean startPlay(){
        boolean result = true;
        pcmAudioHelper = new PCMAudioHelper();
        
        audioBuffer = null;
        if(pcmAudioHelper.startReadFromFile(wavePath)){
            PCMAudioHelper.Header header = pcmAudioHelper.getHeader();
            this.sampleRate = header.sampleRate;
            if(header.numChannels == 1){
            	this.channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            }
            else{
            	
            	this.channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            }
            // The header's encoding value is passed to the AudioTrack constructor as it is.
            this.audioFormat = header.audioFormat;
           
            bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT);
            
            if(bufferSize > 0){
                audioBuffer = new short[bufferSize];
            }
        } else {
        	pcmAudioHelper.stopReadFromFile();
        }
        
        result = (audioBuffer != null);
        if(result){
            // Releases a track left over from an earlier playback before the new one replaces it.
            if(audioTrack != null){
                audioTrack.release();
            }
            
            needStopThread.set(false);
            
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        sampleRate,
                        channelConfig,
                        audioFormat,
                        bufferSize,
                        AudioTrack.MODE_STREAM);
            
            audioTrack.play();
            
            // The thread owns the track from here on and releases it when playback ends.
            new Thread(new Runnable() {
                
                public void run() {
                    readLoop();
                }
            }).start();
        }
        
        return result;
    }
    
    /**
     * A positive count is passed to the listener and then to the track. A count of 0 marks the end
     * of the file, and onStopRecord gets the close result. A negative count reports false. In each
     * finishing case the track is released and the file closed.
     */
    private void readLoop(){
        int readedCount;
        
        boolean isDone = false;
        while( !isDone && !needStopThread.get() ){
            readedCount = pcmAudioHelper.readSomeSamples(audioBuffer, bufferSize, 0);
            if(readedCount > 0){
                statusListener.onReceiveData(audioBuffer, readedCount);
                audioTrack.write(audioBuffer, 0, readedCount);
            } else if(readedCount == 0){
            	if(audioTrack != null){
                    audioTrack.release();
                    audioTrack = null;
                }
                boolean result = pcmAudioHelper.stopReadFromFile();
                statusListener.onStopRecord(result);
                isDone = true;
            } else {
            	if(audioTrack != null){
                    audioTrack.release();
                    audioTrack = null;
                }
                pcmAudioHelper.stopReadFromFile();
                statusListener.onStopRecord(false);
                isDone = true;
            }
        }
        // Reached only when the stop flag ended the loop, which still reports the close result.
        if(!isDone){
            if(audioTrack != null){
                audioTrack.release();
                audioTrack = null;
            }
            boolean result = pcmAudioHelper.stopReadFromFile();
            statusListener.onStopRecord(result);
        }
    }
	
	public boolean startRecord(){
        // The buffer and settings are kept across recordings, and are selected again after
        // playback.
        if(audioBuffer == null || channelConfig != AudioFormat.CHANNEL_IN_MONO){
            sampleRate = selectSampleRateByBufferSize();
            channelConfig = AudioFormat.CHANNEL_IN_MONO;
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            if(bufferSize > 0){
                audioBuffer = new short[bufferSize];
            }
        }
        boolean result = (audioBuffer != null);
        if(result){
            // A new AudioRecord is built for each recording and released when the thread finishes.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, channelConfig, 
                    audioFormat, bufferSize);
            pcmAudioHelper = new PCMAudioHelper();
            // With the settings chosen above, this writes a header for 1 channel at 16 bits.
            result = pcmAudioHelper.startWriteToFile(wavePath, getChannelsCount(channelConfig),
                    sampleRate, getBitSizeOfFormat(audioFormat));
            if(result){
                audioRecord.startRecording();
                
                needStopThread.set(false);
                
                new Thread(new Runnable() {
                    
                    public void run() {
                        loop();
                    }
                }).start();
            } else {
                // If the file can't be opened, the recorder and the file helper are released at
                // once, and no thread starts.
                audioRecord.release();
                pcmAudioHelper.stopWriteToFile();
            }
        }
        
        return result;
    }
    
    private void loop(){
        boolean isDone = false;
        int readedCount;
        
        while(!isDone){
            if(needStopThread.get()){
                break;
            }
            // A count of 0 or less, or a failed file write, ends the loop with isDone set.
            readedCount = audioRecord.read(audioBuffer, 0, audioBuffer.length);
            if(readedCount > 0){
                if(pcmAudioHelper.writeSomeSamples(audioBuffer, readedCount)){
                    statusListener.onReceiveData(audioBuffer, readedCount);
                } else {
                    isDone = true;
                }
            } else {
                isDone = true;
            }
        }
        // Runs on every exit from the loop, whether it was stopped on request or ended by an
        // error.
        audioRecord.release();
        boolean result = pcmAudioHelper.stopWriteToFile();
        // Recording counts as successful only when it was stopped on request
        statusListener.onStopRecord(!isDone && result);
    }
    
    public void stopRecordAudio(){
        needStopThread.set(true);
    }
    
    /**
     * The track is stopped at once. The playback thread then sees the flag on its next check and
     * releases the track.
     */
    public void stopPlayAudio(){
        if(audioTrack != null){
            audioTrack.stop();
        }
        needStopThread.set(true);
    }
    
    /**
     * Runs on the thread started by encode. encodeFile returning 0 is reported as success, and any
     * other value as failure.
     */
    private void doEncode(){
        PCMtoAACToFileEncoder encoder = new PCMtoAACToFileEncoder();
        int result = encoder.encodeFile(wavePath, aacPath);
        if(result == 0){
            statusListener.onEncoded(true);
        } else {
            statusListener.onEncoded(false);
        }
    }
    
    public void encode(){
        new Thread(new Runnable() {
            
            public void run() {
                doEncode();
            }
        }).start();
    }
    
    /**
     * Any encoding other than 16-bit or 8-bit PCM maps to 0.
     */
    private static int getBitSizeOfFormat(int format){
        int result = 0;
        
        if(format == AudioFormat.ENCODING_PCM_16BIT){
            result = 16;
        } else if(format == AudioFormat.ENCODING_PCM_8BIT){
            result = 8;
        }
        
        return result;
    }
    
    /**
     * Any layout other than mono or stereo input maps to 0.
     */
    private static int getChannelsCount(int channelConfig){
        int result = 0;
        
        if(channelConfig == AudioFormat.CHANNEL_IN_MONO){
            result = 1;
        } else if(channelConfig == AudioFormat.CHANNEL_IN_STEREO){
            result = 2;
        }
        
        return result;
    }
}
