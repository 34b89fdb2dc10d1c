/*
 * A plain holder with public, mutable fields; the constructor stores both values as given and
 * checks nothing, so device may be null.
 */
package cn.telvotec.tools.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * 经典蓝牙事件结果，由BlueToothReceiver发送给应用的Handler
 * <br>A classic Bluetooth event's device and its RSSI (0 when the event carries none).
 *
 */
public class BRResult {
	public BluetoothDevice device;
	public int rssi;
	
	public BRResult(BluetoothDevice device, int rssi){
		this.device = device;
		this.rssi = rssi;
	}
}
