/*
 * Checks NFCManager for both hardware cases by rebuilding its singleton with the shadow NFC
 * adapter present or absent. With hardware, the manager holds the default adapter and isEnabled
 * follows the shadow's switch at each call. Without hardware, the adapter is null and every check
 * is false.
 */
package cn.telvotec.tools.nfc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * NFCManager as an app calls it; Robolectric's ShadowNfcAdapter plays the phone's NFC.
 */
@RunWith(RobolectricTestRunner.class)
public class NFCManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sets both the shadow's hardware flag and the FEATURE_NFC package feature, then nulls
	 * oneInstance by reflection, so getInstance builds a manager that sees the requested hardware.
	 */
	private NFCManager freshManager(boolean hardware) throws Exception {
		ShadowNfcAdapter.setNfcHardwareExists(hardware);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, hardware);
		Field instance = NFCManager.class.getDeclaredField("oneInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		return NFCManager.getInstance(app);
	}

	@Test
	public void withNfcHardwareTellsWhetherItIsOn() throws Exception {
		NFCManager nfc = freshManager(true);
		assertTrue(nfc.isAvailable());
		assertSame(NfcAdapter.getDefaultAdapter(app), nfc.getAdapter());
		// The same manager reports the change in both directions, so isEnabled is not cached.
		shadowOf(nfc.getAdapter()).setEnabled(true);
		assertTrue(nfc.isEnabled());
		shadowOf(nfc.getAdapter()).setEnabled(false);
		assertFalse(nfc.isEnabled());
	}

	@Test
	public void withoutNfcHardwareNothingIsAvailable() throws Exception {
		NFCManager nfc = freshManager(false);
		assertNull(nfc.getAdapter());
		assertFalse(nfc.isAvailable());
		assertFalse(nfc.isEnabled());
	}
}
