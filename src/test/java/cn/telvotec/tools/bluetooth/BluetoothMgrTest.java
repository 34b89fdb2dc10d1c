/*
 * Drives BluetoothMgr only through its public calls, with Robolectric shadows for the adapter, LE
 * scanner, remote devices and their gatts, and checks what reaches the app's listeners and
 * Handler. Every test starts from a newly built singleton with the adapter switched on. Tests idle
 * the main looper before checking events, and advance its clock with idleFor to reach the
 * scan-period timers. Recorder turns each listener call into one string, so whole event sequences
 * can be compared at once.
 */
package cn.telvotec.tools.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import cn.telvotec.tools.CNEIDTools;
import cn.telvotec.tools.bluetooth.ble.BleResult;
import cn.telvotec.tools.bluetooth.ble.ICommListener;
import cn.telvotec.tools.bluetooth.ble.IScanListener;

/**
 * BluetoothMgr as an app calls it; Robolectric's shadows play the phone's Bluetooth and the peers.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMgrTest {
	/**
	 * Two well-formed, distinct addresses: MAC is the device that is scanned and connected, and
	 * MAC_2 is the second device for list checks and for switching connections.
	 */
	private static final String MAC = "00:11:22:33:AA:BB";
	private static final String MAC_2 = "AA:BB:CC:DD:EE:FF";
	/**
	 * Shared by the peripheral's characteristic and the unattached one used before connecting, so
	 * read and changed events can be matched by UUID.
	 */
	private static final UUID CHAR_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One Recorder serves as both scan and comm listener in most tests, so its list holds both
	 * kinds of event in arrival order.
	 */
	private final Recorder rec = new Recorder();
	private BluetoothMgr mgr;
	private BluetoothAdapter adapter;

	/**
	 * Tests that need Bluetooth off switch the adapter back themselves after this.
	 */
	@Before
	public void setUp() throws Exception {
		mgr = freshManager();
		adapter = mgr.getAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	/**
	 * Nulls the private static oneInstance and bleHandler fields by reflection before getInstance,
	 * so each test gets a manager built against the current shadows rather than one left over from
	 * an earlier test. Renaming either field makes this throw NoSuchFieldException.
	 */
	private BluetoothMgr freshManager() throws Exception {
		Field instance = BluetoothMgr.class.getDeclaredField("oneInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field handler = BluetoothMgr.class.getDeclaredField("bleHandler");
		handler.setAccessible(true);
		handler.set(null, null);
		return BluetoothMgr.getInstance(app);
	}

	/**
	 * Runs what is already queued on the main looper without moving its clock, so posted
	 * deliveries arrive but scan-period timers do not fire.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusTellsVersionsAdapterAndBle() {
		assertEquals("1.1.0beta", CNEIDTools.getVersionInfo());
		assertEquals("1.0.0", BluetoothMgr.getVersion());
		assertTrue(mgr.isAvailable());
		assertSame(app.getSystemService(BluetoothManager.class).getAdapter(), mgr.getAdapter());
		assertTrue(mgr.isEnabled());
		// The same manager flips from true to false, so isEnabled reads the adapter at each call
		// instead of a value cached at construction.
		shadowOf(adapter).setEnabled(false);
		assertFalse(mgr.isEnabled());

		// Both the instance check and the static isSupportedBLE follow the package manager's
		// FEATURE_BLUETOOTH_LE flag at each call.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		assertTrue(mgr.isSupportBLE());
		assertTrue(BluetoothMgr.isSupportedBLE(app));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertFalse(mgr.isSupportBLE());
		assertFalse(BluetoothMgr.isSupportedBLE(app));
	}

	@Test
	public void withoutBluetoothHardwareNothingIsAvailable() throws Exception {
		// With no Bluetooth reported, the rebuilt manager has a null adapter. Every later call
		// must return quietly, and connect still reports error 0 to its listener instead of
		// throwing.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BluetoothMgr none = freshManager();
		assertNull(none.getAdapter());
		assertFalse(none.isAvailable());
		assertFalse(none.isEnabled());
		assertFalse(none.startDiscovery());
		none.stopScan();
		none.connect(MAC, rec);
		idle();
		// The trailing space shows that more was an empty string: Recorder builds error, the code,
		// a space and more, and a null more would print as null.
		assertEquals(Arrays.asList("error 0 "), rec.events);
	}

	/**
	 * Once the adapter is off, all three discovery calls report false, even for a discovery
	 * started while it was on.
	 */
	@Test
	public void classicDiscoveryRunsOnlyWhileBluetoothIsOn() {
		assertTrue(mgr.startDiscovery());
		assertTrue(mgr.isDiscovering());
		assertTrue(mgr.cancelDiscovery());
		assertFalse(mgr.isDiscovering());

		assertTrue(mgr.startDiscovery());
		shadowOf(adapter).setEnabled(false);
		assertFalse(mgr.isDiscovering());
		assertFalse(mgr.cancelDiscovery());
		assertFalse(mgr.startDiscovery());
	}

	@Test
	public void receiverHandsClassicEventsToTheAppHandler() {
		List<Message> got = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Each message is copied because the looper recycles the original after
				// handleMessage returns, which would clear what and obj before the assertions read
				// them.
				got.add(Message.obtain(msg));
			}
		};
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		mgr.regBluetoothReceiver(handler);
		// EXTRA_RSSI is put as a short, and the found message must carry that -55 in
		// BRResult.rssi.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -55));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();

		assertEquals(4, got.size());
		// The four broadcasts arrive in send order as what codes 1, 2, 4 and 5. The found and
		// ACL-disconnected messages are also checked for the device their BRResult carries.
		int[] whats = {1, 2, 4, 5};
		for (int i = 0; i < whats.length; i++)
			assertEquals(whats[i], got.get(i).what);
		BRResult found = (BRResult) got.get(0).obj;
		assertEquals(MAC, found.device.getAddress());
		assertEquals(-55, found.rssi);
		assertEquals(MAC, ((BRResult) got.get(2).obj).device.getAddress());

		// After unregistering, a further broadcast must add nothing, so the count stays at four.
		mgr.unregBluetoothReceiver();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals(4, got.size());
	}

	@Test
	public void bleScanReportsResultsAndFinishesAfterItsPeriod() {
		// The shadow scanner offers this result to any scan started later, and its raw bytes must
		// come back unchanged in BleResult.scanRecord.
		byte[] record = {2, 1, 6};
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
				new ScanResult(adapter.getRemoteDevice(MAC), ScanRecord.parseFromBytes(record), -60, 0));
		// 25 s is out of range and becomes 10 s
		assertEquals(0, mgr.startScan(25000, rec));
		idle();
		assertEquals(Arrays.asList("found " + MAC + " -60 [2, 1, 6]"), rec.events);
		// The period timer fires exactly at 10000 ms: after 9999 ms only the found event exists,
		// and one more millisecond adds finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
		assertEquals(1, rec.events.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals("finished", rec.events.get(1));
		// When the period ends, the manager's callback is gone from the shadow scanner, so the
		// system-side scan was stopped as well as the listener being told.
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

		// 20 s is in range and kept
		rec.events.clear();
		// The same check for a kept period: 19999 ms brings the found result but no finish, and
		// the last millisecond brings it.
		mgr.startScan(20000, rec);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19999));
		assertEquals(Arrays.asList("found " + MAC + " -60 [2, 1, 6]"), rec.events);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals("finished", rec.events.get(1));

		shadowOf(adapter).setEnabled(false);
		// With the adapter off, startScan returns 3 instead of the 0 returned on success.
		assertEquals(3, mgr.startScan(10000, rec));
	}

	/**
	 * Traces timer cancelling. The first scan starts at t=0 and is stopped, so its period would
	 * have ended at t=15 s. The second starts at t=5 s and should end at t=20 s. Idling to t=19 s
	 * passes the old deadline with no events and one live callback, and the last second brings a
	 * single finished.
	 */
	@Test
	public void stoppedBleScanNeverFinishes() {
		assertEquals(0, mgr.startScan(15000, rec));
		mgr.stopScan();
		// stopScan removes the callback from the scanner at once and reports nothing to the
		// listener.
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// the stopped scan's timer must not end a new scan
		mgr.startScan(15000, rec);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertTrue(rec.events.isEmpty());
		assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("finished"), rec.events);
	}

	@Test
	public void refusedBleScanReachesOnScanFailed() {
		mgr.startScan(10000, rec);
		// Takes the callback the manager registered and fails it as the system would; the platform
		// code, 3 for SCAN_FAILED_INTERNAL_ERROR, must reach onScanFailed unchanged.
		ScanCallback systemSide = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
		systemSide.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
		idle();
		assertEquals(Arrays.asList("failed 3"), rec.events);
	}

	/**
	 * Adds one readable, writable, notifying characteristic to the first gatt the device has
	 * opened. It must run after connect has created that gatt, or get(0) throws
	 * IndexOutOfBoundsException.
	 */
	private BluetoothGattCharacteristic peripheral(BluetoothDevice device) {
		BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(ch);
		shadowOf(shadowOf(device).getBluetoothGatts().get(0)).addDiscoverableService(service);
		return ch;
	}

	@Test
	public void connectionReportsConnectServicesAndDisconnect() {
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		mgr.connect(MAC, rec);
		BluetoothGattCharacteristic ch = peripheral(device);
		// A successful connection, once idled, yields connected and then services, so discovery of
		// the service added above follows the connection.
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle();
		assertEquals(Arrays.asList("connected", "services"), rec.events);
		assertTrue(mgr.isConnected());
		assertEquals(Arrays.asList(ch.getService()), mgr.getSupportedGattServices());

		// disconnect makes isConnected false at once, while the listener hears of it only after
		// the shadow delivers the disconnected state.
		mgr.disconnect();
		assertFalse(mgr.isConnected());
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		assertEquals("disconnected", rec.events.get(2));

		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		// release closes the gatt, and getSupportedGattServices then returns null rather than an
		// empty list.
		mgr.release();
		assertTrue(shadowOf(gatt).isClosed());
		assertNull(mgr.getSupportedGattServices());
	}

	@Test
	public void reconnectToTheLastMacReusesTheGattOrReportsRefusal() {
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		// A second connect to the remembered MAC must reuse the existing gatt: the device still
		// has one gatt, and only one connected event arrives.
		mgr.connect(MAC, rec);
		mgr.setLastConnectedDeviceMac(MAC);
		mgr.connect(MAC, rec);
		idle();
		assertEquals(1, shadowOf(device).getBluetoothGatts().size());
		assertEquals(MAC, mgr.getLastConnectedDeviceMac());
		assertEquals(Arrays.asList("connected"), rec.events);

		// a gatt with no callback refuses connect()
		shadowOf(shadowOf(device).getBluetoothGatts().get(0)).setGattCallback(null);
		mgr.connect(MAC, rec);
		idle();
		// The refused reconnect reaches the listener as error 2, with the MAC as the extra text.
		assertEquals("error 2 " + MAC, rec.events.get(1));

		// a connection to another device closes the one before
		mgr.connect(MAC_2, rec);
		assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
	}

	@Test
	public void connectErrorsReachTheListenerPassedIn() {
		// Each connect reports to the listener passed in that call. A malformed MAC gives error 1
		// while Bluetooth is on, and a valid MAC with Bluetooth off gives error 0; both have empty
		// extra text.
		Recorder badMac = new Recorder();
		mgr.connect("not-a-mac", badMac);
		idle();
		Recorder off = new Recorder();
		shadowOf(adapter).setEnabled(false);
		mgr.connect(MAC, off);
		idle();
		assertEquals(Arrays.asList("error 1 "), badMac.events);
		assertEquals(Arrays.asList("error 0 "), off.events);
	}

	@Test
	public void characteristicIoNeedsAConnection() {
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		BluetoothGattCharacteristic loose = new BluetoothGattCharacteristic(CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		// With no connection, all three characteristic calls return false.
		assertFalse(mgr.readCharacteristic(loose));
		assertFalse(mgr.writeCharacteristic(loose));
		assertFalse(mgr.setCharacteristicNotification(loose, true));

		mgr.connect(MAC, rec);
		BluetoothGattCharacteristic ch = peripheral(device);
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle();
		rec.events.clear();

		// onCharacteristicRead sees the value held when idle delivers it, [7]; it changes to [8]
		// only after that.
		ch.setValue(new byte[] {7});
		assertTrue(mgr.readCharacteristic(ch));
		idle();
		ch.setValue(new byte[] {8});
		assertTrue(mgr.writeCharacteristic(ch));
		// The shadow gatt records the bytes written, so the write must send the characteristic's
		// current value, [8].
		assertArrayEquals(new byte[] {8}, shadowOf(gatt).getLatestWrittenBytes());
		shadowOf(gatt).allowCharacteristicNotification(ch);
		assertTrue(mgr.setCharacteristicNotification(ch, true));
		// Recorder reads getValue, so setting [9] first keeps the expectation true whether or not
		// the byte array argument is copied into the characteristic.
		ch.setValue(new byte[] {9});
		// Fires the gatt's registered callback directly, as the stack would for a notification.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, new byte[] {9});
		idle();
		assertEquals(Arrays.asList("read " + CHAR_UUID + " [7]", "changed " + CHAR_UUID + " [9]"), rec.events);
	}

	@Test
	public void failedGattOperationsBecomeErrors3And4() {
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		mgr.connect(MAC, rec);
		BluetoothGattCharacteristic ch = peripheral(device);
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		// The failing status is forwarded in the extra text: GATT_FAILURE prints as 257 and
		// GATT_READ_NOT_PERMITTED as 2. They become errors 3 and 4, in the order raised.
		shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
		shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, ch, new byte[0],
				BluetoothGatt.GATT_READ_NOT_PERMITTED);
		idle();
		assertEquals(Arrays.asList("error 3 onServicesDiscovered - status = 257",
				"error 4 onCharacteristicRead - status = 2"), rec.events);
	}

	/**
	 * Builds a device without any adapter and with a null scan record; the device list needs only
	 * the address.
	 */
	private BleResult result(String mac, int rssi) {
		return new BleResult(ShadowBluetoothDevice.newInstance(mac), rssi, null);
	}

	@Test
	public void deviceListKeepsOneEntryForEachValidMac() {
		// Traces addOne: first and second are stored, and the later MAC entry with RSSI -10 is
		// dropped as a duplicate, so first keeps -40. A result with a null device and null itself
		// are skipped without error.
		BleResult first = result(MAC, -40);
		BleResult second = result(MAC_2, -50);
		mgr.addOne(first);
		mgr.addOne(second);
		mgr.addOne(result(MAC, -10));
		mgr.addOne(new BleResult(null, 0, null));
		mgr.addOne(null);
		assertEquals(Arrays.asList(first, second), mgr.getDevList());

		// isExist returns the index along with the flag; MAC_2 is second in the list, so location
		// is 1.
		BluetoothMgr.BoolResult found = mgr.isExist(MAC_2);
		assertTrue(found.code);
		assertEquals(1, found.location);
		assertTrue(mgr.isExist(result(MAC, 0)).code);
		// A well-formed but absent address, a malformed one and a result with no device all give
		// false.
		assertFalse(mgr.isExist("01:02:03:04:05:06").code);
		assertFalse(mgr.isExist("not-a-mac").code);
		assertFalse(mgr.isExist(new BleResult(null, 0, null)).code);

		// findOne returns the stored object itself, and null for any index outside 0 to size-1.
		assertSame(second, mgr.findOne(1));
		assertNull(mgr.findOne(2));
		assertNull(mgr.findOne(-1));

		// Deleting by the lower-case address removes the upper-case entry, so address matching
		// ignores case.
		mgr.deleteOne(MAC.toLowerCase());
		assertEquals(Arrays.asList(second), mgr.getDevList());
		mgr.clearAllDevices();
		assertTrue(mgr.isDevListEmpty());
		assertFalse(mgr.isExist(MAC_2).code);
		assertTrue(mgr.isMACValid(MAC));
		// A MAC with only five groups is rejected.
		assertFalse(mgr.isMACValid("00:11:22:33:AA"));
	}

	/** Plays the app's listeners, writing down what reaches them. */
	private static class Recorder implements IScanListener, ICommListener {
		final List<String> events = new ArrayList<>();

		@Override
		public void onScanFound(BleResult r) {
			events.add("found " + r.device.getAddress() + " " + r.rssi + " " + Arrays.toString(r.scanRecord));
		}

		@Override
		public void onScanFailed(int errorCode) {
			events.add("failed " + errorCode);
		}

		@Override
		public void onScanFinished() {
			events.add("finished");
		}

		@Override
		public void onConnected(BluetoothGatt gatt) {
			events.add("connected");
		}

		@Override
		public void onDisconnected(BluetoothGatt gatt) {
			events.add("disconnected");
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt) {
			events.add("services");
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			events.add("read " + c.getUuid() + " " + Arrays.toString(c.getValue()));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			events.add("changed " + c.getUuid() + " " + Arrays.toString(c.getValue()));
		}

		@Override
		public void onError(int errorCode, String more) {
			events.add("error " + errorCode + " " + more);
		}
	}
}
