// Stand-in for BASSenc_MP3 (com.un4seen.bass): the "MP3" file receives the channel's data as it is.
package com.un4seen.bass;

public class BASSenc_MP3 {
    public static int BASS_Encode_MP3_StartFile(int handle, String options, int flags, String file) {
        return BASSenc.iniciaFichero(handle, file);
    }
}
