/*
 * Plays one whole app session. A scan finds two devices, the first found is stored and connected,
 * its services are discovered and the first characteristic of each is read, then the link drops
 * and the scan period runs out. The scan listener starts the connection from onScanFound, and the
 * comm listener chains the read from onServicesDiscovered, so each step follows from the callback
 * before it. Host-side events are injected through the shadows, and the main looper is advanced so
 * queued callbacks run. Results go to standard output and nothing is asserted.
 */
package cn.telvotec.tools.example;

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
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.telvotec.tools.CNEIDTools;
import cn.telvotec.tools.bluetooth.BRResult;
import cn.telvotec.tools.bluetooth.BluetoothMgr;
import cn.telvotec.tools.bluetooth.ble.BleResult;
import cn.telvotec.tools.bluetooth.ble.ICommListener;
import cn.telvotec.tools.bluetooth.ble.IScanListener;
import cn.telvotec.tools.nfc.NFCManager;

/**
 * An example, not a test: an app using CNEIDTools, with Robolectric's shadows as the phone.
 * Run it with: mvn -q test -Dtest=BluetoothExample
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothExample {
	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();

		// The host: Bluetooth on, and a peripheral with one service and one readable characteristic
		BluetoothAdapter radio = app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(radio).setEnabled(true);
		BluetoothDevice peripheral = radio.getRemoteDevice("00:11:22:33:AA:BB");
		BluetoothDevice other = radio.getRemoteDevice("AA:BB:CC:DD:EE:FF");
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(
				UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		serial.setValue("CNEID-0042".getBytes(StandardCharsets.UTF_8));
		service.addCharacteristic(serial);
		// The interceptor adds the service to each gatt opened to the peripheral, so discovery
		// after connecting finds it without the app touching the gatt.
		shadowOf(peripheral).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));

		// The app
		BluetoothMgr mgr = BluetoothMgr.getInstance(app);
		// NFCManager is used only for the status line printed below.
		NFCManager nfc = NFCManager.getInstance(app);
		System.out.println("CNEIDTools " + CNEIDTools.getVersionInfo() + ", BluetoothMgr " + BluetoothMgr.getVersion());
		System.out.println("Bluetooth available " + mgr.isAvailable() + ", enabled " + mgr.isEnabled()
				+ ", BLE " + mgr.isSupportBLE() + "; NFC available " + nfc.isAvailable() + ", enabled " + nfc.isEnabled());

		mgr.regBluetoothReceiver(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				BRResult r = (BRResult) msg.obj;
				// r is checked for null so that an event without a BRResult prints only its code.
				System.out.println("receiver: event " + msg.what + (r == null ? "" : " from " + r.device.getAddress()));
			}
		});

		ICommListener comm = new ICommListener() {
			@Override
			public void onConnected(BluetoothGatt gatt) {
				System.out.println("connected to " + gatt.getDevice().getAddress());
			}

			@Override
			public void onDisconnected(BluetoothGatt gatt) {
				System.out.println("disconnected from " + gatt.getDevice().getAddress());
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt) {
				// Reads the first characteristic of every service; a service with none would make
				// get(0) throw. Here the single service yields one read, of the serial value.
				System.out.println("services: " + mgr.getSupportedGattServices().size());
				for (BluetoothGattService s : mgr.getSupportedGattServices())
					mgr.readCharacteristic(s.getCharacteristics().get(0));
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
				System.out.println("read " + c.getUuid() + ": " + new String(c.getValue(), StandardCharsets.UTF_8));
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
				System.out.println("changed " + c.getUuid());
			}

			@Override
			public void onError(int errorCode, String more) {
				System.out.println("error " + errorCode + " " + more);
			}
		};

		// The result of startScan is printed; the tests expect 0 when the scan starts.
		long started = mgr.startScan(15000, new IScanListener() {
			@Override
			public void onScanFound(BleResult r) {
				// addOne skips an address already stored, and connect runs only when the list has
				// just reached one entry. The peripheral, reported first, is therefore connected,
				// and the second device is only listed.
				mgr.addOne(r);
				System.out.println("found " + r.device.getAddress() + " rssi " + r.rssi
						+ " record " + Arrays.toString(r.scanRecord) + "; list holds " + mgr.getDevList().size());
				if (mgr.getDevList().size() == 1)
					mgr.connect(mgr.findOne(0).device.getAddress(), comm);
			}

			@Override
			public void onScanFailed(int errorCode) {
				System.out.println("scan failed " + errorCode);
			}

			@Override
			public void onScanFinished() {
				System.out.println("scan finished");
			}
		});
		System.out.println("startScan: " + started);

		// The host: two devices answer the scan, the peripheral accepts the connection, then drops it
		for (ScanCallback air : shadowOf(radio.getBluetoothLeScanner()).getScanCallbacks()) {
			air.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
					new ScanResult(peripheral, ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -48, 1));
			air.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
					new ScanResult(other, ScanRecord.parseFromBytes(new byte[] {2, 1, 4}), -71, 2));
		}
		// Duration.ZERO runs what is queued without advancing time, so the scan timer stays
		// pending.
		idle(Duration.ZERO);
		// The gatt state change drives the comm listener and the ACL broadcast drives the receiver
		// Handler; both are sent so that each reports the connection.
		shadowOf(peripheral).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, peripheral));
		idle(Duration.ZERO);
		mgr.disconnect();
		shadowOf(peripheral).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, peripheral));
		// Fifteen seconds reaches the end of the 15000 ms period, so onScanFinished prints before
		// teardown.
		idle(Duration.ofSeconds(15));

		mgr.unregBluetoothReceiver();
		// release closes the gatt, so the singleton holds no open gatt afterwards.
		mgr.release();
	}

	/**
	 * Runs queued main-looper work while advancing its clock by the given time.
	 */
	private static void idle(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}
}
