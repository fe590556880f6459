package hu.zenrevan.thequestexpb;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The downloader library calls these getters. Licensing reads the key and salt, and the alarm
 * receiver named below receives the service's scheduled alarms.
 */
public class OBBDownloaderService extends DownloaderService
{
    // You must use the public key belonging to your publisher account
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    // You should also modify this salt
    private static final byte[] SALT = new byte[] { (byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, (byte)0x09, (byte)0x0a, (byte)0x0b, (byte)0x0c, (byte)0x0d, (byte)0x0e, (byte)0x0f, (byte)0x10, (byte)0x11, (byte)0x12, (byte)0x13, (byte)0x14 };

    @Override
    public String getPublicKey() { return BASE64_PUBLIC_KEY; }

    @Override
    public byte[] getSALT() { return SALT; }

    /**
     * The name comes from the class, so renaming the receiver keeps this value correct.
     */
    @Override
    public String getAlarmReceiverClassName() { return OBBAlarmReceiver.class.getName(); }
}
