package hu.zenrevan.thequestexpb;

public final class BuildConfig
{
    public final static boolean DEBUG = false;
}
