import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

/**
 * Background music: the loaded sequences, in load order, played on the default sequencer.
 */
public class MidiEngine {

	private static final List<Sequence> sequences = new ArrayList<Sequence>();
	private static Sequencer sequencer;

	/**
	 * Reads the MIDI file at the class-path resource name. The sequence is kept even when the
	 * sequencer can't be opened, so the indices stay in load order.
	 */
	public static synchronized void load(String name)
			throws MidiUnavailableException, InvalidMidiDataException, IOException {
		sequences.add(MidiSystem.getSequence(MidiEngine.class.getResource(name)));
		if(sequencer == null){
			Sequencer s = MidiSystem.getSequencer();
			s.open();
			sequencer = s;
		}
	}

	/**
	 * Plays the index-th sequence from its start, looping until stopped.
	 */
	public static synchronized void play(int index) {
		if(sequencer == null || index < 0 || index >= sequences.size())
			return;
		try {
			sequencer.stop();
			sequencer.setSequence(sequences.get(index));
			sequencer.setTickPosition(0);
			sequencer.setLoopCount(Sequencer.LOOP_CONTINUOUSLY);
			sequencer.start();
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
	}

	public static synchronized void stop() {
		if(sequencer != null)
			sequencer.stop();
	}
}
