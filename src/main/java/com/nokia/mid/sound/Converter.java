package com.nokia.mid.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.control.ToneControl;

/**
 * Class useful for converting Nokia OTT menu tones into a tone sequence that 
 * the Java ToneControl can understand. 
 **/
class Converter {

  /** OTT default note length. **/
  private static final int OTT_DEFAULT_LENGTH = 2;

  private byte[] input;
  private byte[] sequence;
  private String name;
  private List notes;
  private List lengths;

  // These mean the byte and bit index markers through the input sequence
 
  private int pByte;
  private int pBit;

  /**
   * Construct a Converter which converts the given input data.
   **/
  public Converter(byte[] input) {
    this.input = input;
    pByte = 0;
    pBit = 0;
    notes = new ArrayList();
    lengths = new ArrayList();
    name = "Untitled";
    sequence = null;
    convert();
  }

  /**
   * Construct a Converter which converts input data given in the
   * form of an InputStream.
   **/
  public Converter(InputStream input) throws IOException {
    this(readFully(input));
  }

  /**
   * Returns the name of the OTT tone
   **/
  public String getName() {
    return name;
  }

  /**
   * Returns the tone sequence.
   **/
  public byte[] getToneSequence() {
    return sequence;
  }

  /**
   * private method to get x number of bits from the byte array
   **/
  private final int getBits(int n) {
    // Reads n bits (at most 8 at every call here) from a 16-bit window over the current and next
    // byte, so n + pBit stays within 16. On the last byte the second byte counts as 0; past the
    // end, input[pByte] throws ArrayIndexOutOfBoundsException.
    byte v1 = 0;
    byte v2 = 0;

    v1 = input[pByte];
    if (pByte + 1 < input.length) v2 = input[pByte + 1];
    long val = ((v1 & 0x00FF) << 8) | (v2 & 0x00FF);

    // Example: pBit 3 and n 4 give shifter 9, so bits 3 to 6 of the first byte, counted from its
    // top, land in the low four bits.
    int shifter = 16 - (n + pBit);
    val = val >> shifter;
    val = val & ((1 << n) - 1);
    pBit += n;

    // Advance to the next byte once the current one is consumed
    if (pBit > 7) {
      // With pBit at most 7 and n at most 8, one subtraction always brings pBit back into 0..7.
      pBit -= 8;
      pByte++;
    }
    return (int)val;
  }

  private static final String getBinaryString(long val, int size) {
    String s = "0000000000000000" + Long.toBinaryString(val);
    s = s.substring(s.length() - size, s.length());
    s = "                " + s;
    s = s.substring(s.length() - Math.max(8, size), s.length());
    return s;
  }


  /** 
   * Parses the OTT input and builds the tone sequence from its notes.
   **/
  private final void convert() {
    int param = 0;
    int nameLength = 0, i = 0;
    int soundLength = 0;
    int soundCount = 0;
    int commandCount = 0;
    int commandType = 0;
    int version = 0;
    int octave = 3;
    int duration = 4;
    int tempo = 63;

    // The total length of a sound sequence. Not used.

    soundLength = getBits(8);
    // These reads, with the one above, only move past 23 header bits; the values are never used.
    soundLength = getBits(8);
    soundLength = getBits(7);

    // The OTT version. Currently can be either 1 or 2.

    version = getBits(3);
    // The header and name are read before the try below, so a truncated header also escapes the
    // constructor.
    if (version != 1 && version != 2) {
      throw new IllegalArgumentException(
            "Unrecognized OTT version: " + version);
    }

    // The length of the sound name.

    nameLength = getBits(4);
    // The 4-bit length allows at most 15 name characters, each read as one 8-bit code.
    StringBuffer sb = new StringBuffer();
    for (i = 0; i < nameLength; i++) sb.append((char)getBits(8));
    name = sb.toString();

    // Read all the sounds

    soundCount = getBits(8);
    // From here, running out of input only ends parsing, and the notes read so far are still
    // emitted.
    try {

    // Same as soundCount >= 1. A type-0 command with parameter 0 sets soundCount to 0, which ends
    // the loop after the current command list.
    while (pByte < input.length && soundCount-3 >= -2) {

      soundCount--;
      getBits(3);
      getBits(2);

      // commandMaxCount

      getBits(4);

      // The number of commands

      commandCount = getBits(8);
      for (i = 0; i < commandCount && pByte < input.length; i++) {

        commandType = getBits(3);
        switch (commandType) {
          case 0:
            param = getBits(2);
            if (param == 0) {
              soundCount = 0;
            }
            break;

          case 1:
            param = getBits(4);
            // Note command: 4-bit tone code, 3-bit duration, 2-bit dot count. Tone codes 13 to 15
            // fall outside toneLookup, and the resulting exception ends parsing through the catch
            // below.
            int tone = param;
            param = getBits(3);
            duration = param;
            param = getBits(2);
            storeNote(tone, octave, duration, param);
            break;

          case 2:
            // Scale codes 0 to 3 put A at 440, 880, 1760 and 3520 Hz: octaves 2 to 5. Until such a
            // command appears, the default scale 1 (A at 880 Hz, octave 3) applies.
            octave = getBits(2) + 2;
            break;

          case 3:
            param = getBits(2);
            break;

          case 4:
  
            // The tempo of the song
  
            param = getBits(5);
            // A 5-bit code always lands inside the 32-entry table.
            tempo = lookupTempo(param);
            break;

          case 5:
            param = getBits(4);
            break;

          default:
            // The catch below handles only ArrayIndexOutOfBoundsException, so types 6 and 7 abort
            // construction.
            throw new IllegalArgumentException(
              "Unknown command type: " + commandType);
        }
      }
    }

    } catch (ArrayIndexOutOfBoundsException e) {
    }
    // Layout: VERSION (0xfe, i.e. -2) 1, TEMPO (0xfd, i.e. -3) the ringtone's beats a minute / 4
    // (at most 127, a positive byte), then one tone/length pair per note. Silence (-1) becomes
    // byte 0xFF, which reads as -1 again.
    sequence = new byte[notes.size() * 2 + 4];
    sequence[0] = ToneControl.VERSION;
    sequence[1] = 1;
    sequence[2] = ToneControl.TEMPO;
    sequence[3] = (byte)Math.min(127, tempo / 4);
    for (i = 0; i < notes.size(); i++) {
      sequence[i*2+4] = (byte)(((Integer)notes.get(i)).intValue() & 0xff);
      sequence[i*2+5] = (byte)(((Integer)lengths.get(i)).intValue() & 127);
    }
    // The lists are dropped, so convert() may run only once, from the constructor.
    notes = null;
    lengths = null;
  }

  private void storeNote(int tone, int octave, int duration, int dots) {
    tone = lookupTone(tone);
    // Octave 2 holds middle C: C at octave 2 gives 60, and A at octave 3 gives 60 + 12 + 9 = 81.
    // Silence (-1) gets no octave offset.
    if (tone >= 0) tone = ToneControl.C4 + (octave-2) * 12 + tone;
    // Duration codes 0 (whole) to 5 (1/32): a whole note is 64 units, halving per code.
    int noteLength = 64 >> duration;
    int divisor = 2;
    int dot = 0;
    // Each dot adds the next half: a quarter (code 2) with 2 dots gives 16 + 8 + 4 = 28. The cap of 127
    // keeps the length a positive byte.
    while (dots > 0) {
      dot += noteLength / divisor;
      divisor *= 2;
      dots--;
    }
    noteLength += dot;
    if (noteLength > 127) noteLength = 127;
    notes.add(new Integer(tone));
    lengths.add(new Integer(noteLength));
  }

  /**
   * Converts OTT tempo codes to tempo values.
   **/
  int lookupTempo(int tempo) {
    return tempoLookup[tempo];
  }

  short[] tempoLookup = {
    25,  28,  31,  35,  40,
    45,  50,  56,  63,  70,
    80,  90, 100, 112, 125,
    140, 160, 180, 200, 225,
    250, 285, 320, 355, 400,
    450, 500, 565, 635, 715,
    800, 900
  };

  /**
   * Converts OTT note codes to semitone offsets.
   **/
  int lookupTone(int tone) {
    return toneLookup[tone];
  }

  int[] toneLookup = {
    ToneControl.SILENCE, // No sound
     0, // C
     1, // C#
     2, // D
     3, // D#
     4, // E
     5, // F
     6, // F#
     7, // G
     8, // G#
     9, // A
    10, // A#
    11  // B
  };

  private static byte[] readFully(InputStream input) throws IOException {
    // A null stream yields null, and the delegated constructor then fails with
    // NullPointerException at the first read. A read failure reaches the caller.
    if (input == null) return null;
    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      for (int v = input.read(); v != -1; v = input.read()) os.write(v);
      return os.toByteArray();
    } catch (Throwable th) {
      System.err.println("Error reading fully: " + th);
      throw th;
    }
  }
}
