/*
 * Checks under Robolectric how DeviceModel turns a model name into a model id and feature flags,
 * using the application context for resources. The first test covers a known name and what
 * parseModel does with an unknown one. The second compares a playback model with a
 * default-constructed model.
 */
package app.device.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.atomslabs.sighthd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceModelTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void knownNameGivesItsProfileAndUnknownNameKeepsIt() {
        // Confirms that the app's own resources are loaded, so the lookups below run against them.
        assertEquals("SightHD", context.getString(R.string.app_name));

        DeviceModel model = new DeviceModel(context, "DP-D2");
        assertEquals(545, model.getModelId());
        assertTrue(model.hasDoorLock1());
        assertTrue(model.hasDoorLock2());
        assertTrue(model.hasAudio());
        assertFalse(model.hasLight());

        // An unknown name returns 0 but is still kept as the model name. The flags from the
        // earlier profile stay set, as the next assertion checks.
        assertEquals(0, model.parseModel("NO-SUCH-MODEL"));
        assertEquals("NO-SUCH-MODEL", model.getModelName());
        assertTrue(model.hasDoorLock2());
    }

    @Test
    public void playbackModelsNeedTheFirmwareCheck() {
        DeviceModel model = new DeviceModel(context, "WAPP-RAS2");
        assertEquals(453, model.getModelId());
        assertArrayEquals(new byte[] { 0, 1 }, model.getFrameTypes());
        assertTrue(model.isPlaybackModel());
        assertTrue(model.needsFirmwareCheck());
        assertTrue(model.hasStatusQuery());

        DeviceModel plain = new DeviceModel(context);
        assertFalse(plain.isPlaybackModel());
        assertFalse(plain.needsFirmwareCheck());
        // -1 means packet type 2 is not among the default model's types.
        assertEquals(-1, plain.indexOfPacketType((byte) 2));
    }
}
