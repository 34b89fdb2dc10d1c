package cn.telvotec.tools.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 低功耗蓝牙连接与通信事件监听接口，由应用实现
 * <br>The app's listener for a BLE connection and its characteristic I/O.
 *
 */
public interface ICommListener {
	/**
	 * 设备已连接
	 */
	void onConnected(BluetoothGatt gatt);
	
	/**
	 * 设备连接已断开
	 */
	void onDisconnected(BluetoothGatt gatt);
	
	/**
	 * 已发现设备的GATT服务
	 */
	void onServicesDiscovered(BluetoothGatt gatt);
	
	/**
	 * 特征值读取完成
	 */
	void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	
	/**
	 * 特征值已变化（通知）
	 */
	void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	
	/**
	 * 出错
	 * @param errorCode 0：蓝牙未启用	1：MAC不合法	2：重连失败	3：服务发现失败	4：特征值读取失败
	 * @param more 附加信息
	 */
	void onError(int errorCode, String more);
}
