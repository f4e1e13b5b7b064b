/*
 * Runs ffmpeg argument lists through the native mitsuffmpeg library and forwards native messages
 * to an OutputCallback.
 */
package com.galratix.galratixLib.ffmpeg;

public class Controller
{
    /**
     * Loaded once for the class, before naInit or naRun can be called.
     */
    static
    {
        System.loadLibrary("mitsuffmpeg");
    }

    private OutputCallback iCallback;

    public Controller(OutputCallback callback)
    {
        naInit();

        iCallback = callback;
    }

    public native void naInit();

    public void executeFFMPEG(String[] args)
    {
        naRun(args);
    }

    public static native void naRun(String[] args);

    //他言語から呼び出される
    private void callbackJni2Java(String message)
    {
        if(iCallback != null)
        {
            iCallback.onOutput(message);
        }
    }
}
