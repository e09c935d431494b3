/*
 * Feeds synthetic 700 Hz PCM through the app's Encoder and Decoder. Samples are 16-bit
 * little-endian at 8000 Hz, so a 160-sample block is 320 bytes and 20 ms, and each encoded block
 * becomes a 38-byte frame. The first test checks that a partial last block is still encoded and
 * that the decoded signal keeps its tone, found by scanning candidate frequencies. The second
 * checks that decoding one frame index at a time gives the same bytes as decoding everything at
 * once.
 */
package pl.weltarix.lanrera.helpers.audioprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * Recorded PCM through the app's Encoder and Decoder (iLBC, 20 ms blocks).
 */
public class IlbcCodecTest {

	private static final int SAMPLES_PER_BLOCK = 160;
	private static final int BLOCK_BYTES = 320;
	private static final int FRAME_BYTES = 38;
	private static final double TONE_HZ = 700;

	@Test
	public void toneComesBackAsOneBlockPerStartedBlockAndKeepsItsFrequency() throws IOException {
		// 12 whole blocks and a started one, handed over in chunks that do not end on a block
		byte[] pcm = tone(12 * SAMPLES_PER_BLOCK + 50);
		Encoder encoder = new Encoder();
		// 1000 bytes are 500 samples, that is 3 blocks and 20 samples, so the encoder has to carry
		// the remainder into the next call.
		encoder.encode(Arrays.copyOfRange(pcm, 0, 1000));
		encoder.encode(Arrays.copyOfRange(pcm, 1000, pcm.length));
		byte[] encoded = readAll(encoder.getEncodedRecording());
		// 12 × 160 + 50 = 1970 samples give 12 full blocks plus one started block, which is 13
		// frames or 494 bytes.
		assertEquals(13 * FRAME_BYTES, encoded.length);

		byte[] decoded = new Decoder().decode(encoded);
		assertEquals(13 * BLOCK_BYTES, decoded.length);
		// Looks at 960 samples starting at sample 640, blocks 4 to 9; the 10 Hz tolerance is twice
		// the scan step.
		assertEquals(TONE_HZ, dominantFrequency(decoded, 4 * SAMPLES_PER_BLOCK, 6 * SAMPLES_PER_BLOCK), 10);
	}

	@Test
	public void decodingByPartsYieldsEveryBlock() throws IOException {
		Encoder encoder = new Encoder();
		encoder.encode(tone(3 * SAMPLES_PER_BLOCK));
		byte[] encoded = readAll(encoder.getEncodedRecording());

		Decoder partDecoder = new Decoder();
		ByteArrayOutputStream parts = new ByteArrayOutputStream();
		for (int part = 0; part < 3; part++) {
			byte[] block = partDecoder.decode(encoded, part);
			assertEquals(BLOCK_BYTES, block.length);
			parts.write(block);
		}
		// Index 3 lies past the three frames and yields an empty array.
		assertEquals(0, partDecoder.decode(encoded, 3).length);
		// A separate Decoder decodes the whole recording for the reference, so its state is not
		// shared with partDecoder.
		assertArrayEquals(new Decoder().decode(encoded), parts.toByteArray());
	}

	private static byte[] tone(int samples) {
		byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			// Amplitude 8000 at 8000 samples per second; the low byte is stored first.
			short s = (short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * i / 8000.0));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Reading stops at end of stream (-1) and also on a read of 0.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The frequency (100 - 3900 Hz, 5 Hz steps) with the most power in count samples from first. */
	private static double dominantFrequency(byte[] pcm, int first, int count) {
		double bestHz = 0, bestPower = 0;
		// Tries 100 to 3900 Hz in 5 Hz steps, 761 candidates. Correlating with both cosine and
		// sine makes the power independent of the tone's phase.
		for (double hz = 100; hz <= 3900; hz += 5) {
			double re = 0, im = 0;
			for (int i = 0; i < count; i++) {
				int n = first + i;
				// The low byte is masked so it does not sign-extend; the shifted high byte carries
				// the sign.
				short s = (short) ((pcm[2 * n] & 0xff) | (pcm[2 * n + 1] << 8));
				re += s * Math.cos(2 * Math.PI * hz * i / 8000.0);
				im += s * Math.sin(2 * Math.PI * hz * i / 8000.0);
			}
			double power = re * re + im * im;
			if (power > bestPower) {
				bestPower = power;
				bestHz = hz;
			}
		}
		return bestHz;
	}
}
