package norvivex.audio;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.dc.common.ExceptionUtils;

/**
 * Standalone demo that writes a 5-second stereo WAV of two sine tones to the path given as the
 * first argument.
 */
public class WriteExample {
  
    private static final Logger LOGGER = LogManager.getLogger(WriteExample.class.getName());

	public static void main(String[] args) {
		try {	
			int sampleRate = 44100;       // Samples per second
			double duration = 5.0;        // Seconds
			
			// Calculate the number of frames required for specified duration
			long numFrames = (long)(duration * sampleRate);
			
			// Create a wav file with the name specified as the first argument														  
			WavFile wavFile = WavFile.newWavFile(new File(args[0]), 2, numFrames, 16, sampleRate);
			
			// Create a buffer of 100 frames
			double[][] buffer = new double[2][100];
			
			// Initialise a local frame counter
			long frameCounter = 0;
		
			// Loop until all frames written
			while (frameCounter < numFrames)
			{
				// Determine how many frames to write, up to a maximum of the buffer size
				long remaining = wavFile.getFramesRemaining();
				// Frames are written in blocks of up to 100. 5 s at 44100 Hz is 220500 frames,
				// which takes 2205 passes.
				int toWrite = (remaining > 100) ? 100 : (int) remaining;
				
				// Fill the buffer, one tone per channel
				for (int s=0 ; s<toWrite ; s++, frameCounter++)
				{			
					// The left channel plays 400 Hz and the right 500 Hz, with values between -1
					// and 1.
					buffer[0][s] = Math.sin(2.0 * Math.PI * 400 * frameCounter / sampleRate);	// Left channel
					buffer[1][s] = Math.sin(2.0 * Math.PI * 500 * frameCounter / sampleRate);	// Right channel
	
				}
				
				// Write the buffer
				wavFile.writeFrames(buffer, toWrite);
			}
		
			// Close the wavFile
			wavFile.close();
			
		
		} catch (Exception e) {
                    // A missing path argument also ends up here, as an index exception.
                    LOGGER.error(ExceptionUtils.buildStackTrace(e));
		}
	}
}
