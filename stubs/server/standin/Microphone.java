package standin;

import android.media.MediaRecorder;

import java.io.FileOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The phone's microphone: Robolectric's MediaRecorder records nothing and leaves no file, so this
 * stand-in writes a short AMR clip to the output path when a recording stops, as a phone would.
 * Registered for every test run in robolectric.properties.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

    private static final byte[] CLIP = "#!AMR\n".getBytes();

    private String path;

    @Implementation
    @Override
    protected void setOutputFile(String path) {
        super.setOutputFile(path);
        this.path = path;
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (path == null) return;
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A real MediaRecorder writes captured audio; this writes fixed bytes.
            out.write(CLIP);
        } catch (Exception ignored) {
        }
    }
}
