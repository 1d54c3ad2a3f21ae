/*
 * Contract between a Vorbis decoder and its feed: encoded bytes go in through readVorbisData,
 * decoded PCM comes out through writePCMData, and the constants are status codes.
 */
package com.veldenix.app.vorbis.decoder;

public interface DecodeFeed
{
    int SUCCESS = 0;

    int ERROR_READING_FIRST_PAGE = -22;
    int ERROR_READING_INITIAL_HEADER_PACKET = -23;
    int NOT_VORBIS_HEADER = -24;
    int CORRUPT_SECONDARY_HEADER = -25;
    int PREMATURE_END_OF_FILE = -26;
    int INVALID_OGG_BITSTREAM = -21;

    void start(DecodeStreamInfo streamInfo);
    void startReadingHeader();
    void stop();
    int readVorbisData(byte[] buffer, int bytesRead);
    void writePCMData(short[] buffer, int length);
}
