/**
 * Device settings read from the application properties at start-up.
 */
public final class Settings {

    /** Whether the device vibrates (MVIBRATE): the vibration options show only then. */
    public static boolean vibrationEnabled;
}
