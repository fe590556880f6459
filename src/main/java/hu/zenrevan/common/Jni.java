/*
 * Binds three native calls from the TheQuestExpB library, which loads on first class use.
 */
package hu.zenrevan.common;

public class Jni
{
    static { System.loadLibrary("TheQuestExpB"); }

    public static native void setResourceFileIsAvailable();
    public static native boolean backButtonExits();
    public static native boolean obbFolderIsAccessible();
}
