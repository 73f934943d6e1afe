/*
 * Wraps the siberia library's music services as static calls: channel actions such as banning,
 * rating and reporting listening, catalog lookups of brands, channels, tracks, artists, albums and
 * lyrics, and audio recognition. Native methods return void and deliver results through the
 * ResponseHandler. Public recognition and upload wrappers convert their arguments before calling
 * the private native methods, pairing a byte array either with its length or with the one-byte
 * code of a SampleFormat. The deprecated channel overload forwards to the four-argument native
 * call.
 */
package com.rentarex.siberia;

import com.rentarex.siberia.Callbacks.ResponseHandler;

public final class Music {
    static {
        // Runs once at class initialization, so every native method below depends on the library
        // loading here.
        System.loadLibrary("siberia");
    }
    /**
     * Encoding supported by Siberia.
     */
    public enum SampleFormat {
        /** AMR audio format */
        AMR((byte)0),
        /** iLBC 20 ms framing */
        iLBC20((byte)1),
        /** iLBC 30 ms framing */
        iLBC30((byte)2);
        
        /**
         * This code is sent to native recognition in place of a length; AMR is 0, iLBC20 is 1 and
         * iLBC30 is 2.
         */
        private final byte val;
        
        SampleFormat(byte val){
            this.val = val;
        }
        public byte getByteValue(){
            return val;
        }
    };
    
    public static native boolean isValid();
    
    public static native void banArtistInChannel(String channelID, String channelNUID,
                                   String artistID, ResponseHandler response);
    public static native void unbanArtistInChannel(String channelID, String channelNUID,
                                     String artistID, ResponseHandler response);
    public static native void unbanTrackInChannel(String channelID, String channelNUID,
                                     String trackID, ResponseHandler response);
    public static native void banTrackInChannel(String channelID, String channelNUID,
                                   String trackID, ResponseHandler response);
    public static native void rateTrackInChannel(String channelID, String channelNUID,
                                    String trackID, int rating, ResponseHandler response);
    
    public static native void reportListeningChannel(String channelID, String channelNUID,
                                        ResponseHandler response);
    public static native void startListeningTrackInChannel(String channelID, String channelNUID,
                                         String trackID, ResponseHandler response);
    
    /**
     * Retrieves information about spefic channel from server.
     * @param musicChannelID Id of channel to retrieve information for.
     * @param nuid Unique identifier.
     * @param response Response handler to accept the response.
     */
    public static native void getChannelInfo(String musicChannelID, String nuid,
    		ResponseHandler response);
    
	public static native void getBrands(ResponseHandler response);
	
	public static native void getBrandChannels(String brandID, ResponseHandler response);
	
	public static native void getUserChannels(ResponseHandler response);
	
	public static native void getChannelTracks(String channelID, ResponseHandler response);
	public static native void getTrackById(String trackId, ResponseHandler response);
	public static native void getArtistsByTrackId(String trackId, ResponseHandler response);
	public static native void getArtistsByName(String artistName, ResponseHandler response);
	public static native void getArtistsByAlbumId(String albumId, ResponseHandler response);
	public static native void getTrackByName(String artistName, String trackName,
			ResponseHandler response);
	public static native void getLyricsByTrackId(String trackId, ResponseHandler response);
	public static native void getLyricsByNames(String artistName, String trackName,
			ResponseHandler response);
	
	public static native void getAlbumById(String albumId, ResponseHandler response);
    
    // recognition methods
    private static native void recognizeTrackN(byte[] data, long size, ResponseHandler response);
    /**
     * These overloads differ only in the type of the second parameter: a long carries the byte
     * length, and a byte carries a SampleFormat code.
     */
    private static native void recognizeTrackN(byte[] data, long size, int duration, ResponseHandler response);
    private static native void recognizeTrackN(byte[] data, byte format, ResponseHandler response);
    private static native void recognizeTrackN(byte[] data, byte format, int duration, ResponseHandler response);
    
    /**
     * Sends the whole array, so a 4000-byte buffer reaches the native call as data and 4000. A
     * null array throws NullPointerException before reaching native code.
     */
    public static void recognizeTrack(byte[] data, ResponseHandler response){
        Music.recognizeTrackN(data, data.length, response);
    }
    /**
     * duration is passed through unchanged after the data length.
     */
    public static void recognizeTrack(byte[] data, int duration, ResponseHandler response){
        Music.recognizeTrackN(data, data.length, duration, response);
    }
    // extended recoginition with different formats
    public static void recognizeTrack(byte[] data, SampleFormat format, ResponseHandler response){
        // No length is passed here; the native side receives the array and the format byte, for
        // example 2 for iLBC30. A null format throws NullPointerException.
        Music.recognizeTrackN(data, format.getByteValue(), response);
    }
    public static void recognizeTrack(byte[] data, SampleFormat format, int duration, ResponseHandler response){
        // Works as above, with duration appended after the format byte.
        Music.recognizeTrackN(data, format.getByteValue(), duration, response);
    }
    
    private static native void recognizeAlbumN(byte[] data, long size, ResponseHandler response);
    public static void recognizeAlbum(byte[] data, ResponseHandler response){
        // Uses the same length pairing as recognizeTrack, sent to the album recognition entry
        // point.
        Music.recognizeAlbumN(data, data.length, response);
    }
    
    // Some extras
    private static native void uploadOldHistoryN(byte[] data, long size, ResponseHandler response);
    public static void uploadOldHistory(byte[] data, ResponseHandler response) {
        // Uploads the entire array with its length; a null array fails before the native call.
        Music.uploadOldHistoryN(data, data.length, response);
    }
    
    public static native void addIDHistoryItemByName(String artist, String track,
            String album, ResponseHandler response);
    /**
     * Adds a trackNuid argument to the three-name overload above.
     */
    public static native void addIDHistoryItemByName(String artist, String track,
                                                     String album, String trackNuid, ResponseHandler response);
    @Deprecated
    public static void startListeningTrackInChannel(String channelID, String userChannelID,
                                         String trackID, String albumAsin, String albumName,
                                         String artistName, ResponseHandler response)
    {
        // albumAsin, albumName and artistName are dropped, and userChannelID is passed in the
        // channelNUID position of the native call.
        startListeningTrackInChannel(channelID, userChannelID, trackID, response);
    }
}
