// Stand-in for the game engine's native library (TheQuestExpB), which is not rebuilt: a Robolectric shadow of Jni.
package hu.zenrevan.stubs;

import hu.zenrevan.common.Jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Loads no library; records what the game is told and answers what a test sets.
 */
@Implements(Jni.class)
public class ShadowJni
{
    public static int resourceFileIsAvailableCalls;
    public static boolean backButtonExits;
    public static boolean obbFolderIsAccessible;

    static { reset(); }

    @Resetter
    public static void reset()
    {
        resourceFileIsAvailableCalls = 0;
        backButtonExits = true;
        obbFolderIsAccessible = true;
    }

    @Implementation
    protected static void __staticInitializer__() { }

    @Implementation
    protected static void setResourceFileIsAvailable() { resourceFileIsAvailableCalls++; }

    @Implementation
    protected static boolean backButtonExits() { return backButtonExits; }

    @Implementation
    protected static boolean obbFolderIsAccessible() { return obbFolderIsAccessible; }
}
