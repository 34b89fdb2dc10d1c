package cn.telvotec.tools.bluetooth.ble;

/**
 * 低功耗蓝牙扫描结果监听接口，由应用实现
 * <br>The app's listener for a BLE scan.
 *
 */
public interface IScanListener {
	/**
	 * 扫描到一个设备
	 * @param bleResult 扫描结果
	 */
	void onScanFound(BleResult bleResult);
	
	/**
	 * 扫描失败
	 * @param errorCode 系统给出的错误码
	 */
	void onScanFailed(int errorCode);
	
	/**
	 * 扫描周期结束
	 */
	void onScanFinished();
}
