package com.mirabex.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.axhive.logging.LogFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * It's, if so said, pool of {@link AudioTrack} objects.
 *
 */
public class AudioTrackPool {

	/**
	 * Max size of array of single samples.
	 */
    private final int sampleBufferSize;

	/**
	 * Max number of samples to be written in one batch(call of {@link AudioTrackFacade#write(short[], int, int)} with number of samples).
	 */
	private final int maxSamplesToWrite;
	
	private static final boolean ADDITIONAL_LOGS = false;
	
	/**
	 * Key - parameters of {@link AudioTrack}.
	 * Value - {@link AudioTrack}.
	 */
	private Map<AudioTrackParams, AudioTrack> tracks;

	/**
	 * Currently selected track.
	 */
    private AudioTrack currentAudioTrack;

	/**
	 * Parameters for track play.
	 * Value holder.
	 */
    private AudioTrackParams currentAudioTrackParams;

	/**
	 * Audio session id used when creating new tracks.
	 */
	private int sessionId;

	/**
	 * Id of the facade which owns the current track, -1 if none.
	 */
    private int currentFacadeId;

	/**
	 * Generator of ID for facade.
	 */
	private int nextFacadeId;

	/**
	 * True, if object was destroyed.
	 */
    private boolean destroyed;

	/**
	 * Creates instance of {@link com.mirabex.media.AudioTrackPool}.
	 *
	 * @param sampleBufferSize		max size of array of single samples.
	 * @param maxSamplesToWrite		max number of samples to be written in one batch(call of {@link AudioTrackFacade#write(short[], int, int)} with number of samples).
	 */
	public AudioTrackPool(int sampleBufferSize, int maxSamplesToWrite) {
		currentFacadeId = -1;
		nextFacadeId = 0;
		currentAudioTrack = null;
		currentAudioTrackParams= null;
		tracks = new HashMap<AudioTrackParams, AudioTrack>();
		destroyed = false;
		this.sampleBufferSize = sampleBufferSize;
		this.maxSamplesToWrite = maxSamplesToWrite;
	}

	private void activateAudioTrack(AudioTrackParams audioTrackParams) {
		// The previous track is flushed and paused on every activation, even when the parameters
		// are the same.
		if(currentAudioTrack != null)
            stopAudioTrack(currentAudioTrack);

        // A track with the same parameters stays current and is not looked up or checked again.
        if(!(currentAudioTrackParams != null && currentAudioTrackParams.equals(audioTrackParams)))
        {
            if(!tracks.containsKey(audioTrackParams))
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    tracks.put(audioTrackParams, new AudioTrack(
                            AudioManager.STREAM_MUSIC, audioTrackParams.sampleRate,
                            audioTrackParams.channelsCount == 1 ? AudioFormat.CHANNEL_OUT_MONO
                                    : AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT, sampleBufferSize, AudioTrack.MODE_STREAM, sessionId));
                } else {
                    tracks.put(audioTrackParams, new AudioTrack(
                            AudioManager.STREAM_MUSIC, audioTrackParams.sampleRate,
                            audioTrackParams.channelsCount == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO
                                    : AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT, sampleBufferSize, AudioTrack.MODE_STREAM));
                }
            }
        	
            currentAudioTrack = tracks.get(audioTrackParams);
            currentAudioTrackParams = audioTrackParams;

            if(currentAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            	LogFactory.get().w(AudioTrackPool.class, "AudioTrack problem: state = STATE_UNINITIALIZED, try re-create AudioTrack. Params=" + audioTrackParams);
                //stop and release all audioTracks
                for(AudioTrack trackIter:tracks.values()) {
                	if (trackIter.getState() == AudioTrack.STATE_INITIALIZED) {
                		trackIter.stop();
                	}
                	trackIter.release();
                }
                tracks.clear();
                
                currentAudioTrack.release();
                //Creating new one
                AudioTrack newTrack;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    newTrack = new AudioTrack(
                            AudioManager.STREAM_MUSIC, audioTrackParams.sampleRate,
                            audioTrackParams.channelsCount == 1 ? AudioFormat.CHANNEL_OUT_MONO
                            		: AudioFormat.CHANNEL_OUT_STEREO, 
                            AudioFormat.ENCODING_PCM_16BIT, sampleBufferSize, AudioTrack.MODE_STREAM);
                } else {
                    newTrack = new AudioTrack(
                            AudioManager.STREAM_MUSIC, audioTrackParams.sampleRate,
                            audioTrackParams.channelsCount == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO
                            		: AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
                            AudioFormat.ENCODING_PCM_16BIT, sampleBufferSize, AudioTrack.MODE_STREAM);
                }
                if (newTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                	//successful re-created
                	currentAudioTrack = newTrack;
                	tracks.put(audioTrackParams, newTrack);
                	LogFactory.get().e(AudioTrackPool.class, "AudioTrack re-created successfuly");
                } else {
                	//Nothing to do - re-create is failed
                	LogFactory.get().e(AudioTrackPool.class, "AudioTrack re-created fail: state = STATE_UNINITIALIZED, again. Params=" + audioTrackParams);
                	// After a failed retry there is no current track and no current parameters,
                	// so the next init with these parameters activates again.
                	currentAudioTrack = null;
                	currentAudioTrackParams = null;
                }
            	
            }
        }
	}
	
	private void stopAudioTrack(AudioTrack audioTrack) {
        audioTrack.flush();
        audioTrack.pause();
	}

    private synchronized void init(int AudioTrackFacadeID, int sampleRate, int numChannels, int sessionId) {
		if(!destroyed) {
			this.sessionId = sessionId;
	        // Re-init by the facade that already owns the track does nothing, unless the rate or
	        // channel count changed.
	        AudioTrackParams params = new AudioTrackParams(sampleRate, numChannels);
	        if(currentFacadeId != AudioTrackFacadeID || currentAudioTrackParams == null
	                || !currentAudioTrackParams.equals(params)) {
	            activateAudioTrack(params);
	            currentFacadeId = AudioTrackFacadeID;
	        }
		}
    }

    private synchronized void play(int AudioTrackFacadeID) {
        if (destroyed) {
            return;
        }
        if (currentAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            LogFactory.get().e(AudioTrackPool.class, "Play, TRACK IS UNINITIALIZED!!!");
        }
        if(currentFacadeId == AudioTrackFacadeID) {
            currentAudioTrack.play();
        }
    }

	private synchronized int write(int AudioTrackFacadeID, short[] buffer, int offset, int sample) {
		//If facadeId not activated then the requested sample count is returned:
		int result = sample;
		if(!destroyed) {
	        if(currentFacadeId == AudioTrackFacadeID) {
	            result = currentAudioTrack.write(buffer, offset, sample);
	            if (result < 0) {
	            	LogFactory.get().w(AudioTrackPool.class, "write of facadeId=" + AudioTrackFacadeID + " returns " + result);
	            }
	        }
		}
		
        return result;
    }

	private synchronized void release(int AudioTrackFacadeID) {
		if(!destroyed) {
			if(currentFacadeId == AudioTrackFacadeID) {
				stopAudioTrack(currentAudioTrack);
				// Clearing the owner makes later play and write from this facade no-ops until it
				// calls init again.
				currentFacadeId = -1;
			}
		}
    }

	/**
	 * 
	 * @return facade of pool of track.
	 */
    synchronized public AudioTrackFacade getFacade() {
    	return new AudioTrackFacade(nextFacadeId++);
    }

	/**
	 * Method, which wishes good night for the pool.
	 */
    synchronized public void onDestroy() {
    	if(!destroyed) {
    		destroyed=true; 
    		if(currentAudioTrack != null)
    			stopAudioTrack(currentAudioTrack);
    		for(AudioTrack track:tracks.values()) {
    			stopAudioTrack(track);
    			track.release();
    		}
    		tracks.clear();
    	} 
    }

    public class AudioTrackFacade {
        private int facadeId;

        private AudioTrackFacade(int facadeId) {
            this.facadeId = facadeId;
        }

        /**
         * Activates a track with the given parameters for this facade.
         * Works only when {@link #release()} wasn't called first time.
         *
         * @param sampleRate
         * @param numChannels
         * @param sessionId session ID
         */
        public void init(int sampleRate, int numChannels, int sessionId) {
            AudioTrackPool.this.init(facadeId, sampleRate, numChannels, sessionId);
        }

        /**
         * Stands for {@link AudioTrack#play()}.
         * Works only when {@link #release()} wasn't called first time.
         */
        public void play() {
            AudioTrackPool.this.play(facadeId);
        }

		/**
		 * GEtter.
		 * @return		max number of samples tot be written in single call of {@link #write(short[], int, int)}.
		 */
		public int getMaxSamplesToWrite() {
			return maxSamplesToWrite;
		}
        /**
         * Stands for {@link AudioTrack#write(short[], int, int)}.
         * Works only when {@link #release()} wasn't called first time.
         *
         * @param samples
         * @param offset
         * @param sampleCount
         */
        synchronized public int write(short[] samples, int offset, int sampleCount) {
            return AudioTrackPool.this.write(facadeId, samples, offset, sampleCount);
        }

        /**
         * Deactivates the current track of this facade (flushes and pauses it).
         * Works only when {@link #release()} wasn't called first time.
         */
        synchronized public void release() {
            AudioTrackPool.this.release(facadeId);
        }
    }

    private static class AudioTrackParams {
        private int sampleRate;
        private int channelsCount;

        public AudioTrackParams(int sampleRate, int channelsCount) {
            this.sampleRate = sampleRate;
            this.channelsCount = channelsCount;
        }

        @Override
        public int hashCode() {
            // Addition lets different pairs collide, for example (44100, 2) and (44102, 0); equals
            // still tells them apart.
            return Integer.valueOf(sampleRate).hashCode() + Integer.valueOf(channelsCount).hashCode();
        }

        @Override
        public boolean equals(Object o) {
            // Throws NullPointerException on null.
            if (AudioTrackParams.class.isAssignableFrom(o.getClass()))
            {
                AudioTrackParams at = (AudioTrackParams) o;
                if (at.channelsCount == channelsCount)
                {
                    if (at.sampleRate == sampleRate)
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "Samplerate=" + sampleRate + " channels=" + channelsCount;
        }
    }
}
