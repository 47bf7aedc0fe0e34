package com.rallavex.mfw.sdk;

/**
 * This class is used to print log
 */
public class Log {

    /**
     * print all critical level information
     * 
     * @param tag
     *            Java Tag.
     * @param msg
     *            The required output message.
     */
    public static void f(String tag, String msg) {
        // The tag is ignored and no level marker is added. Every method here forwards only msg to
        // mfwsdk.Log, so entries look the same whatever level wrote them.
        mfwsdk.Log(msg);
    }

    /**
     * print all error level information
     * 
     * @param tag
     *            Java Tag.
     * @param msg
     *            The required output message.
     */
    public static void e(String tag, String msg) {
        mfwsdk.Log(msg);
    }

    /**
     * print all warn level information
     * 
     * @param tag
     *            Java Tag.
     * @param msg
     *            The required output message.
     */
    public static void w(String tag, String msg) {
        mfwsdk.Log(msg);
    }

    /**
     * print all info level information
     * 
     * @param tag
     *            Java Tag.
     * @param msg
     *            The required output message.
     */
    public static void i(String tag, String msg) {
        mfwsdk.Log(msg);
    }


    /**
     * print all debug level information
     * 
     * @param tag
     *            Java Tag.
     * @param msg
     *            The required output message.
     */
    public static void d(String tag, String msg) {
        mfwsdk.Log(msg);
    }
}
