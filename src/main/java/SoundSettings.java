import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound effects, played through the MIDP media API from short square-wave WAV clips made at start.
 * A phone without audio plays nothing. vibrationEnabled is the vibration setting (see
 * BaseCanvas.vibrate).
 */
public final class SoundSettings {

    public static boolean sfxEnabled = true;
    public static boolean vibrationEnabled = true;

    /**
     * One unsigned byte a sample, mono.
     */
    private static final int SAMPLE_RATE = 8000;

    // Pairs of frequency (Hz) and length (ms): 0 stroke or bounce, 1 in the cup, 2 par or better,
    // 3 over par, 4 jingle.
    private static final int[][] NOTES = {
        {800, 40},
        {600, 60, 900, 80},
        {523, 100, 659, 100, 784, 100, 1047, 200},
        {392, 150, 330, 150, 262, 300},
        {523, 120, 659, 120, 784, 120, 659, 120, 784, 120, 1047, 240}
    };

    private static byte[][] clips;
    private static Player player;

    public static void initSound() {
        clips = new byte[NOTES.length][];
        for (int i = 0; i < NOTES.length; i++) {
            clips[i] = makeClip(NOTES[i]);
        }
    }

    /**
     * sound is 0..4, and initSound must have run first. The old player is stopped and released
     * before the new one. Any failure, such as no audio, leaves player null and plays nothing.
     */
    public static void playSound(int sound) {
        if (!sfxEnabled) {
            return;
        }
        stopSound();
        updateSound();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(clips[sound]), "audio/x-wav");
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    public static void stopSound() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
            }
        }
    }

    // Releases the player once it is no longer playing.
    public static void updateSound() {
        if (player != null && player.getState() != Player.STARTED) {
            player.close();
            player = null;
        }
    }

    // 8-bit mono PCM WAV of square waves.
    private static byte[] makeClip(int[] notes) {
        int samples = 0;
        for (int i = 0; i < notes.length; i += 2) {
            samples += SAMPLE_RATE * notes[i + 1] / 1000;
        }
        byte[] wav = new byte[44 + samples];
        writeText(wav, 0, "RIFF");
        // RIFF size is the file length minus 8.
        writeInt(wav, 4, 36 + samples, 4);
        writeText(wav, 8, "WAVEfmt ");
        writeInt(wav, 16, 16, 4);
        writeInt(wav, 20, 1, 2);
        writeInt(wav, 22, 1, 2);
        writeInt(wav, 24, SAMPLE_RATE, 4);
        // Byte rate is sample rate * 1 channel * 1 byte.
        writeInt(wav, 28, SAMPLE_RATE, 4);
        writeInt(wav, 32, 1, 2);
        writeInt(wav, 34, 8, 2);
        writeText(wav, 36, "data");
        writeInt(wav, 40, samples, 4);
        int pos = 44;
        for (int i = 0; i < notes.length; i += 2) {
            int count = SAMPLE_RATE * notes[i + 1] / 1000;
            for (int s = 0; s < count; s++) {
                // s * f * 2 / 8000 counts half periods; odd halves are low. At 800 Hz a half
                // period is 5 samples. The two levels sit either side of 128, the 8-bit midpoint.
                wav[pos++] = (byte) (((s * notes[i] * 2 / SAMPLE_RATE) & 1) == 0 ? 160 : 96);
            }
        }
        return wav;
    }

    private static void writeText(byte[] data, int pos, String text) {
        for (int i = 0; i < text.length(); i++) {
            data[pos + i] = (byte) text.charAt(i);
        }
    }

    private static void writeInt(byte[] data, int pos, int value, int size) {
        for (int i = 0; i < size; i++) {
            // Little endian, as WAV needs.
            data[pos + i] = (byte) (value >> (8 * i));
        }
    }
}
