package sg.landevik.core.util.hardware;

/**
 * Description of the device the app runs on.
 */
public class DeviceInfo {
}
