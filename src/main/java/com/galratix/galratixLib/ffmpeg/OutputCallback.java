/*
 * Receives each message Controller forwards from its native code.
 */
package com.galratix.galratixLib.ffmpeg;

public interface OutputCallback
{
    void onOutput(String message);
}
