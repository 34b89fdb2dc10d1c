/*
 * Pairs a gatt with a characteristic in public, mutable fields; the constructor stores both as
 * given without checks, so readers must handle a null characteristic for events that carry none.
 */
package cn.telvotec.tools.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * GATT回调结果，由GATT回调转交给消息处理
 * <br>What a GATT callback hands on: the gatt and, for characteristic events, the characteristic.
 *
 */
public class GattResult {
	public BluetoothGatt gatt;
	public BluetoothGattCharacteristic characteristic;
	
	public GattResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
		this.gatt = gatt;
		this.characteristic = characteristic;
	}
}
