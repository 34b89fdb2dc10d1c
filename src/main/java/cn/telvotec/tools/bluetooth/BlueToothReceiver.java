/*
 * Turns classic Bluetooth broadcasts into messages on a Handler supplied by the caller. A found
 * device becomes what 1, carrying the device and its RSSI. An ACL connect becomes what 2 and an
 * ACL disconnect what 4, each carrying the device. The end of discovery becomes what 5, with no
 * payload.
 */
package cn.telvotec.tools.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * 蓝牙接收器（属于经典蓝牙范畴，用于进行经典蓝牙设备的控制）
 * 包括：蓝牙设备发现、设备连接、设备连接断开等
 *
 */
public class BlueToothReceiver extends BroadcastReceiver {
	private static final String TAG = BlueToothReceiver.class.getName();
	
	/**
	 * This handler receives every message, and it must not be null, because onReceive calls
	 * obtainMessage on it for each handled action.
	 */
	private Handler brHandler;
	
	/**
	 * 构造函数，此时需要传入用于处理响应消息的Handler引用
	 * @param handler
	 */
	public BlueToothReceiver(Handler handler){
		this.brHandler = handler;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) { //发现一个新设备
			// 从Intent中获取蓝牙设备
		    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		    // 从Intent中获取额外的RSSI数据
		    int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,(short)0);
		    Message msg = brHandler.obtainMessage(1, new BRResult(device, rssi));
		    msg.sendToTarget();
		}else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){//设备已被连接上
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Connection events reuse BRResult with a fixed RSSI of 0.
			Message msg = brHandler.obtainMessage(2, new BRResult(device, 0));
		    msg.sendToTarget();
		}else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){//设备连接已断开
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Message msg = brHandler.obtainMessage(4, new BRResult(device, 0));
		    msg.sendToTarget();
		}else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){//设备发现结束
			// Any action other than these four is ignored and posts nothing.
			Message msg = brHandler.obtainMessage(5);
		    msg.sendToTarget();
		}
	}

}
