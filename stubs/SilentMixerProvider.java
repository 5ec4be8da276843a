/*
 * Stand-in audio output device for machines with no sound card (tests and CI). Not shipped in the
 * main jar. It offers one mixer whose SourceDataLine takes any PCM format, consumes what is
 * written at the format's real-time rate and discards it.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

	static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "Stand-in output that discards its sound", "1.0") {};
	private static final SilentMixer MIXER = new SilentMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if(info != null && info != INFO)
			throw new IllegalArgumentException("not this provider's mixer: " + info);
		return MIXER;
	}

	static boolean isPcm(AudioFormat f) {
		AudioFormat.Encoding e = f.getEncoding();
		return e.equals(AudioFormat.Encoding.PCM_SIGNED) || e.equals(AudioFormat.Encoding.PCM_UNSIGNED)
				|| e.equals(AudioFormat.Encoding.PCM_FLOAT);
	}

	static class SilentMixer implements Mixer {
		private final Line.Info lineInfo = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
				new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
						AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false) },
				AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] { lineInfo }; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }

		public boolean isLineSupported(Line.Info info) {
			if(!info.getLineClass().isAssignableFrom(SourceDataLine.class))
				return false;
			if(info instanceof DataLine.Info)
				for(AudioFormat f : ((DataLine.Info)info).getFormats())
					if(!isPcm(f))
						return false;
			return true;
		}

		public Line getLine(Line.Info info) throws LineUnavailableException {
			if(!isLineSupported(info))
				throw new IllegalArgumentException("not supported: " + info);
			return new SilentLine(lineInfo);
		}

		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no sync"); }
		public void unsynchronize(Line[] lines) { }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public void open() { }
		public void close() { }
		/**
		 * The mixer reports itself open at all times, and its open and close do nothing, whereas a
		 * javax.sound.sampled Mixer is open only between open and close.
		 */
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}

	/**
	 * A write blocks until its bytes would have played, counted from the end of what was written
	 * before; the frame position advances by the frames written.
	 */
	static class SilentLine implements SourceDataLine {
		private final Line.Info info;
		private volatile boolean open, running;
		private AudioFormat format;
		private int bufferSize;
		private volatile long frames, playedUntil;

		SilentLine(Line.Info info) { this.info = info; }

		public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
			if(!isPcm(format))
				throw new IllegalArgumentException("not PCM: " + format);
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize : (int)format.getFrameRate() * format.getFrameSize() / 2;
			frames = 0;
			open = true;
		}

		public void open(AudioFormat format) throws LineUnavailableException { open(format, AudioSystem.NOT_SPECIFIED); }
		public void open() throws LineUnavailableException {
			open(new AudioFormat(44100f, 16, 2, true, false));
		}

		/**
		 * A write plays out whether or not start was called, since the running flag only feeds
		 * isRunning and isActive; a real SourceDataLine plays nothing before start.
		 */
		public int write(byte[] b, int off, int len) {
			if(!open)
				return 0;
			int n = len / format.getFrameSize();
			long now = System.nanoTime();
			playedUntil = Math.max(playedUntil, now) + (long)(n * 1e9 / format.getFrameRate());
			try {
				while(open && System.nanoTime() < playedUntil)
					Thread.sleep(Math.max(1, (playedUntil - System.nanoTime()) / 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			frames += n;
			return n * format.getFrameSize();
		}

		public void close() { open = running = false; }
		public boolean isOpen() { return open; }
		public void start() { running = true; }
		public void stop() { running = false; }
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }
		public void drain() { }
		public void flush() { playedUntil = 0; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return bufferSize; }
		/**
		 * Always the whole buffer size, though a write still blocks for its play time;
		 * SourceDataLine defines available as the bytes that can be written without blocking.
		 */
		public int available() { return bufferSize; }
		public int getFramePosition() { return (int)frames; }
		public long getLongFramePosition() { return frames; }
		public long getMicrosecondPosition() { return (long)(frames * 1e6 / format.getFrameRate()); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info getLineInfo() { return info; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}
}
