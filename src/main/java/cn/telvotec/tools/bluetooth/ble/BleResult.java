/*
 * A plain holder with public, mutable fields; scanRecord keeps the array reference passed in and
 * may be null, as the tests pass.
 */
package cn.telvotec.tools.bluetooth.ble;

import android.bluetooth.BluetoothDevice;

/**
 * 低功耗蓝牙扫描结果：设备、信号强度与广播数据
 * <br>A BLE scan result: the device, its RSSI and its scan record.
 *
 */
public class BleResult {
	public BluetoothDevice device;
	public int rssi;
	public byte[] scanRecord;
	
	public BleResult(BluetoothDevice device, int rssi, byte[] scanRecord){
		this.device = device;
		this.rssi = rssi;
		this.scanRecord = scanRecord;
	}
}
