/*
 * Holds the name of the app's cloud-messaging receive permission as a constant.
 */
package sg.landevik.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="sg.landevik.app.permission.C2D_MESSAGE";
    }
}
