/*
 * Records 16-bit mono PCM from the microphone on a background thread and builds a WAV file from
 * it. Calls go start, optionally pause and start again to resume, then stop. The run loop copies
 * each read into its own chunk, kept in memory and also pushed with a timestamp onto the optional
 * queue. The stop method joins that thread, then getWavData writes a 44-byte little-endian WAV
 * header followed by every kept sample, saving it to outputPath when one is set.
 */
package com.qualevik.identityx.api.platform;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.SystemClock;
import android.util.Log;

import com.mcquillan.wavpack.WavePackCompressor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Class for capturing audio as 16 bit mono PCM and converting it to WAV format.
 */
public class Audio implements Runnable {
	/**
	 * These fixed values fill the WAV header and must match the CHANNEL_IN_MONO and
	 * ENCODING_PCM_16BIT settings used in start, or the header would misdescribe the samples.
	 */
	private static short channels = 1;
	private static short bitsPerSample = 16;

	private AudioRecord recorder = null;
	/**
	 * Volatile because stop and pause run on the caller's thread while run polls these flags on
	 * the recording thread.
	 */
	private volatile boolean stopRequested = false;
	private volatile boolean paused = false;
	private Thread thread = null;

    public class AudioBuffer {
        public  short[] buffer;
        public long timestamp;

        public AudioBuffer(short[] buffer, long timestamp) {
            this.buffer = buffer;
            this.timestamp = timestamp;
        }
    }

	private int sampleRate;

	private int bufferSize;

	private ArrayList<short[]> chunks = new ArrayList<short[]>();
	/**
	 * Counts data bytes at two per 16-bit sample; it feeds both size fields of the WAV header.
	 */
	private int totalBytes = 0;

	private String outputPath = null;

	private long startTime = 0;
    private LinkedBlockingQueue<AudioBuffer> queue;

	public Audio() {
		this(8000, null);
	}

	/**
	 * With a null queue, chunks are only kept for getWavData; otherwise each chunk also goes to
	 * the queue with its uptime in milliseconds, on the same clock as getStartTime.
	 */
	public Audio(final int sampleRate, LinkedBlockingQueue<AudioBuffer> queue) {
		this.sampleRate = sampleRate;
        this.queue = queue;
	}

    public static byte[] compress(final byte[] uncompressedWavData) {
        return new WavePackCompressor().compressWaveFile(uncompressedWavData);
    }

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}
	
	@Override
	public void run() {
		// Reset so each recording starts from an empty take rather than appending to the previous
		// one.
		chunks.clear();
		totalBytes = 0;

		try {
			short[] buffer = new short[bufferSize];


			startTime = SystemClock.uptimeMillis();

			recorder.startRecording();
			
			// Exits only after stop sets stopRequested; each read blocks until the recorder has
			// samples.
			while (!stopRequested) {
				int read = recorder.read(buffer, 0, buffer.length);

				if (read > 0) {

                    // this discards the audio obtained while paused
                    if(paused) {
                        continue;
                    }

                    // The read buffer is reused, so only the first read samples are copied out; a
                    // short read would otherwise carry stale samples from an earlier pass.
                    short[] tmp = new short[read];
					System.arraycopy(buffer, 0, tmp, 0, read);

                    if(queue != null) {
                        queue.add(new AudioBuffer(tmp, SystemClock.uptimeMillis()));
                    }

                    // add raw samples to list
                    chunks.add(tmp);
					// A read of 640 samples adds 1280 bytes.
					totalBytes += read*2;
				}
			}

			recorder.release();
		} catch(Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
		} finally {
			if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				recorder.stop();
				recorder.release();
			}
		}
	}

    public long getStartTime(){
        return startTime;
    }

	public boolean start() {
		// Resuming from pause keeps the running thread and recorder, so no new AudioRecord is
		// made.
		if(paused){
            paused = false;
            return true;
        }

		try {
			bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

			// create the AudioRecord object with audio source MIC and have the bufferSize
			recorder = new AudioRecord(AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize );


            // Check to make sure the audio recorder initialized.
            if(recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                // An uninitialised recorder is released and reported as false, and no thread is
                // started.
                recorder.release();
                return false;
            }

			// Start the audio recording
			stopRequested = false;
			// stopRequested was cleared first so the new thread's loop runs.
			thread = new Thread(this);
			thread.start();
			return true;
		} catch(Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
			return false;
		}		
	}

    public void pause(){
       this.paused = true;
    }

	public void stop() {
		stopRequested = true;
		// Clearing pause makes the next start build a fresh recorder instead of just unpausing.
		paused = false;
		try {
			if(thread != null) {
				// Waiting for run to finish makes chunks and totalBytes final before the WAV is
				// built.
				thread.join();
			}

			if(outputPath != null) {
				Files.write(outputPath, getWavData());
			}
		} catch(Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
		} 
		thread = null;
	}

	/**
	 * Multi-byte fields are reversed because DataOutputStream writes big-endian and WAV is
	 * little-endian. At 8000 Hz the header gives ByteRate 8000*16*1/8 = 16000 and BlockAlign 2,
	 * and one second of audio gives totalBytes 16000 and ChunkSize 36 + 16000 = 16036.
	 */
	public byte[] getWavData() {
		if (chunks.size() > 0) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				// ChunkID
				dos.writeBytes("RIFF");
				// ChunkSize
				dos.writeInt(Integer.reverseBytes(36 + totalBytes));
				// Format
				dos.writeBytes("WAVE");

				// Subchunk1ID
				dos.writeBytes("fmt ");
				// Subchunk1Size
				dos.writeInt(Integer.reverseBytes(16));
				// AudioFormat
				dos.writeShort(Short.reverseBytes((short) 1));
				// NumChannels
				dos.writeShort(Short.reverseBytes(channels));
				// SampleRate
				dos.writeInt(Integer.reverseBytes(sampleRate));
				// ByteRate
				dos.writeInt(Integer.reverseBytes((sampleRate*bitsPerSample*channels)/8));
				// BlockAlign
				dos.writeShort(Short.reverseBytes((short)((channels*bitsPerSample)/8)));
				// BitsPerSample
				dos.writeShort(Short.reverseBytes(bitsPerSample));

				// Subchunk2ID
				dos.writeBytes("data");
				// Subchunk2Size
				dos.writeInt(Integer.reverseBytes(totalBytes));

				// Subchunk2Data
				for(int i=0; i<chunks.size(); i++) {
					short[] buffer = chunks.get(i);

					for(int j=0; j<buffer.length; j++) {
						short sample = buffer[j];

						dos.writeShort(Short.reverseBytes(sample));
					}
				}
				dos.close();

				return baos.toByteArray();
			} catch(Exception e) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
		}

		// Null means nothing was recorded or the header or samples could not be written.
		return null;
	}
}
