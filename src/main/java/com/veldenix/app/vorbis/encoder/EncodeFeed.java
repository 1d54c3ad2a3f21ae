/*
 * Contract for Vorbis encoding: PCM enters through readPCMData, and encoded bytes leave through
 * writeVorbisData.
 */
package com.veldenix.app.vorbis.encoder;

public interface EncodeFeed
{
    int SUCCESS = 0;
    int ERROR_INITIALIZING = -44;

    void start();
    void stop();

    long readPCMData(byte[] data, int numChannels);
    int writeVorbisData(byte[] data, int bytesToWrite);
    void stopEncoding();
}
