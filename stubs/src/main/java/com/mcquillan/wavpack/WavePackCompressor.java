/*
 * Stand-in for the WavPack audio codec's Java compressor (com.mcquillan.wavpack), which no package
 * registry serves. It compresses nothing: compressWaveFile returns the WAV data it is given.
 */
package com.mcquillan.wavpack;

public class WavePackCompressor {

    public WavePackCompressor() {
    }

    public byte[] compressWaveFile(byte[] wavData) {
        return wavData;
    }
}
