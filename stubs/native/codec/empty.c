/* Stand-in for libbzffmpeg and libbzffmpegcmd, which the com.cydelor.nativecodec classes load before
   libCodecEngine: FFmpeg itself comes from Debian's shared libraries here, and every JNI method is in
   the libCodecEngine stand-in, so these two hold nothing. */
