// Stand-in for BASSenc_OGG (com.un4seen.bass): the "OGG" file receives the channel's data as it is.
package com.un4seen.bass;

public class BASSenc_OGG {
    public static int BASS_Encode_OGG_StartFile(int handle, String options, int flags, String file) {
        return BASSenc.iniciaFichero(handle, file);
    }
}
