/*
 * Checked exception that carries a message; callers outside the class must supply one.
 */
package android.drm.mobile;

public class DrmException extends Exception {
    private DrmException() {
    }

    public DrmException(String err) {
        super(err);
    }
}
