package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * When a player exists it takes precedence in play(). Otherwise the freq/duration pair is used.
 */
public class Sound implements PlayerListener {

	/**
	 * Format identifier for sounds encoded according to Nokia OTT ringtone
	 * format.
	 **/
	public static final int FORMAT_TONE = 1;

	/**
	 * Format identifier for sounds encoded according to Microsoft WAVE format.
	 **/
	public static final int FORMAT_WAV = 5;

	/** Sound playing state identifier. **/
	public static final int SOUND_PLAYING = 0;

	/** Sound stopped state identifier. **/
	public static final int SOUND_STOPPED = 1;

	/** Special state for a closed or uninitialized sound. **/
	public static final int SOUND_UNINITIALIZED = 3;

	private int type = -1;
	private int state = SOUND_UNINITIALIZED;
	private int freq = -1;
	private long duration = -1;
	private int gain = 50;
	private Player player = null;
	private SoundListener listener = null;

	/** Temp variable. **/
	private Converter converter = null;

	/**
	 * Construct a new sound from the given data and codec-identifying format.
	 **/
	public Sound(byte[] data, int format) {
		init(data, format);
	}

	/**
	 * Construct a new sound from the given freq and duration parameters.
	 **/
	public Sound(int freq, long duration) {
		init(freq, duration);
	}

	/**
	 * No player is created, so play() falls back to Manager.playTone; a player of earlier data is
	 * closed. The sound is then ready: SOUND_STOPPED.
	 */
	public void init(int freq, long duration) {
		this.freq = freq;
		this.duration = duration;
		if (player != null) player.close();
		player = null;
		state = SOUND_STOPPED;
		setGain(100);
	}

	/**
	 * State becomes SOUND_STOPPED even for an unknown format or suppressed OTT data. Only an
	 * exception leaves the previous state.
	 */
	public void init(byte[] data, int format) {
		try {
			// New data replaces the player of the old.
			if (player != null) player.close();
			player = null;
			if (format == FORMAT_WAV) {
				freq = -1;
				duration = -1;
				type = format;
				player = Manager.createPlayer(new ByteArrayInputStream(data),
						"audio/x-wav");
				setGain(100);
			} else if (format == FORMAT_TONE) {
				// OTT conversion is on unless the property is set to anything other than "true".
				if (System.getProperty("com.renverel.nokia.ott", "true").equals(
						"true")) {
					freq = -1;
					duration = -1;
					type = format;
					player = Manager.createPlayer("device://tone");
					// ToneControl is obtainable only from a realized player.
					player.realize();
					ToneControl t = (ToneControl) player
							.getControl("ToneControl");
					// If conversion throws, the catch below leaves the player set but with no
					// sequence.
					converter = new Converter(data);
					t.setSequence(converter.getToneSequence());
				} else {
					System.out.println("Nokia ringtone format suppressed.");
				}
			} else {
				System.err.println("Sound.init: unknown format");
			}
			if (player != null) player.addPlayerListener(this);
			state = SOUND_STOPPED;
		} catch (Throwable t) {
			System.err.println("Could not load sound: ");
			t.printStackTrace();
		}
	}

	/**
	 * Returns the state of this sound as {@link #SOUND_STOPPED} or
	 * {@link #SOUND_PLAYING}.
	 **/
	public int getState() {
		return state;
	}

	/**
	 * Plays this sound.
	 * 
	 * @param loop
	 *            number of times to repeat the sound
	 **/
	public void play(int loop) {
		if (player != null) {
			// Nokia's loop count of 0 loops without end, which MMAPI writes as -1.
			player.setLoopCount(loop == 0 ? -1 : loop);
			try {
				player.start();
			} catch (MediaException e) {
				System.err.println("play: could not start player: " + e);
			}
		} else if (freq > -1 && duration > -1) {
			// Listeners see SOUND_PLAYING and then SOUND_STOPPED within this call. A loop of 0 or
			// less plays nothing but still fires both.
			state = SOUND_PLAYING;
			fireSoundChanged();

			for (int i = 0; i < loop; i++) {
				try {
					// playTone takes the frequency's note: A4, 440 Hz, is note 69, twelve notes an octave.
					Manager.playTone((int) Math.round(69 + 12 * Math.log(freq / 440.0) / Math.log(2)), (int) duration, gain);
				} catch (MediaException e) {
					System.err.println("play: could not play tone: " + freq
							+ " : " + duration + " : " + e);
				}
			}

			state = SOUND_STOPPED;
			fireSoundChanged();
		}
	}

	/**
	 * Stops this sound.
	 **/
	public void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (MediaException e) {
				System.err.println("stop: could not stop player: " + e);
			}
		}
	}

	/**
	 * Resumes playing this sound after <code>stop()</code> has been called.
	 **/
	public void resume() {
		if (player != null) {
			try {
				player.start();
			} catch (MediaException e) {
				System.err.println("resume: could not resume player: " + e);
			}
		}
	}

	/**
	 * Cease to use the contents of this sound to save space. The sound will
	 * also be stopped if necessary.
	 **/
	public void release() {
		stop();
		if (player != null) {
			player.deallocate();
		}
	}

	/**
	 * Sets sound gain. The value is stored and, if the player offers a
	 * volume control, mapped onto its level.
	 */
	public void setGain(int gain) {
		this.gain = gain;

		if (player != null) {
			VolumeControl volume = (VolumeControl) player
					.getControl("VolumeControl");

			if (volume != null) {
				// Gain is read on a 0..255 scale: 100 gives level 39, and 255 gives 100.
				volume.setLevel(gain * 100 / 0xFF);
			}
		}
	}

	/** Returns the current gain setting of this sound. **/
	public int getGain() {
		return gain;
	}

	private void fireSoundChanged() {
		if (listener != null) {
			listener.soundStateChanged(this, state);
		}
	}

	/**
	 * <p>
	 * Adds <code>SoundListener</code> for this sound.
	 * </p>
	 */
	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	/** Receive MMAPI player update events for the embedded media player. **/
	public void playerUpdate(Player player, String event, Object data) {
		// Both STOPPED and END_OF_MEDIA count as stopped. Other events leave the state as it is.
		if (PlayerListener.STOPPED.equals(event)
				|| PlayerListener.END_OF_MEDIA.equals(event)) {
			state = SOUND_STOPPED;
			fireSoundChanged();
		} else if (PlayerListener.STARTED.equals(event)) {
			state = SOUND_PLAYING;
			fireSoundChanged();
		}
	}

	/**
	 * Returns the number of concurrently played sounds from specified sound
	 * source.
	 */
	public static int getConcurrentSoundCount(int source) {
		// Fixed value; the device is not queried.
		return 8;
	}

	/**
	 * Returns the supported sound formats.
	 * 
	 * @return int[] containing the supported formats
	 */
	public static int[] getSupportedFormats() {
		// Only WAV is listed, although init also accepts FORMAT_TONE.
		return new int[] { FORMAT_WAV };
	}

}
