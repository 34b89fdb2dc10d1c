/*
 * Wraps one Bluetooth adapter behind a lazily created singleton for classic discovery, BLE
 * scanning and a single GATT connection. Platform scan and GATT callbacks do not reach the
 * listeners directly. Each becomes a message on the static bleHandler, and processMsg then hands
 * it, on that handler's Looper, to the IScanListener passed to startScan or the ICommListener
 * passed to connect. A timer posted on the same handler ends each scan unless stopScan removes it
 * first. A list of BleResult entries, deduplicated by MAC, is also kept for callers, while classic
 * events go through BlueToothReceiver to a separate caller Handler.
 */
package cn.telvotec.tools.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.telvotec.tools.bluetooth.ble.BleResult;
import cn.telvotec.tools.bluetooth.ble.GattResult;
import cn.telvotec.tools.bluetooth.ble.ICommListener;
import cn.telvotec.tools.bluetooth.ble.IScanListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙控制管理器
 * 包括：
 * <br>&nbsp;&nbsp;经典蓝牙设备的发现、连接与断开等；
 * <br>&nbsp;&nbsp;低功耗蓝牙设备的发现、连接与断开、数据的读&#47;写操作等
 * 
 *
 */
@SuppressLint("InlinedApi")
public class BluetoothMgr{
	private static final String TAG = BluetoothMgr.class.getName();
	
	private List<BleResult> devList = new ArrayList<BleResult>();
	/**
	 * Built by the first getInstance call and then reused, so the Context passed to any later call
	 * is ignored.
	 */
	private static BluetoothMgr oneInstance = null;
	private BluetoothAdapter adapter = null;
	private Context context;
	private BroadcastReceiver receiver = null;
	/**
	 * Fixed at construction: it is true only if an adapter was obtained, and the guarded methods
	 * return early when it is false.
	 */
	private boolean available = false;
	/**
	 * connect compares this MAC with the requested one to decide between reconnecting the existing
	 * GATT and creating a new one.
	 */
	private String lastConnectedDevMac = null;
	/**
	 * Set and cleared by processMsg as connect and disconnect messages are handled, and cleared at
	 * once by disconnect.
	 */
	private boolean isConnected = false;
	
	public class ScanPeriod {
		/**
		 * startScan accepts periods from 10000 to 20000 ms inclusive and replaces any other value
		 * with SP_MIN.
		 */
		public static final long SP_MIN 	= 	10*1000;	//最小的扫描周期（ms）
		public static final long SP_MAX 	= 	20*1000;	//最大的扫描周期（ms）
	};
	
	/**
	 * Static, and set by every new instance, with or without an adapter. Every scan and GATT
	 * callback, and connect's errors, are relayed through it.
	 */
	private static Handler bleHandler = null;
	Thread scanTimerThread = null;	//定时器线程
	private Runnable scanTimer = null;	//扫描定时器，stopScan时移除
	/**
	 * Set by stopScan, after which processMsg drops scan-failed and scan-finished callbacks;
	 * startScan and disconnect set it back to false.
	 */
	private boolean scanCanceled = false;	//是否取消了扫描
	
	/**
	 * These are the what codes posted to bleHandler, and processMsg switches on them.
	 */
	private final static int MSG_SCAN_FOUND					= 0x0001;
	private final static int MSG_SCAN_FINISHED				= 0x0002;
	private final static int MSG_SCAN_FAILED				= 0x0003;
	private final static int MSG_COMM_CONNECTED				= 0x0004;
	private final static int MSG_COMM_DISCONNECTED			= 0x0005;
	private final static int MSG_COMM_SERVICES_DISCOVERED	= 0x0006;
	private final static int MSG_COMM_CHARACTERISTIC_READ	= 0x0007;
	private final static int MSG_COMM_CHARACTERISTIC_CHANGED= 0x0008;
	private final static int MSG_ERROR						= 0x0009;
	
	
	/**
	 * 构造函数，私有
	 */
	private BluetoothMgr() {
	}
	
	/**
	 * The only GATT client kept. connect replaces it or reconnects it for the same MAC, and
	 * release closes it and sets it to null.
	 */
	private BluetoothGatt bluetoothGatt;
	private IScanListener scanListener = null;
	private ICommListener commListener = null;
	
		
	private final static String VERSION = "1.0.0";
	
	
	/**
	 * 获取版本号
	 * @return 版本号信息
	 */
	public static String getVersion(){
		return VERSION;
	}	/** END: getVersion */
	
	@SuppressLint("InlinedApi")
	public static boolean isSupportedBLE(Context c){
		// This only checks the package manager's BLE feature flag; it says nothing about whether
		// an adapter exists or is switched on.
		if (c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
    		//支持低功耗蓝牙
			return true;
    	}else{
    		//不支持低功耗蓝牙
    		return false;
    	}
	}
	
	@SuppressLint("NewApi")
	@TargetApi(18)
	private BluetoothMgr(Context c) {	
		this.context = c;
		//获取蓝牙适配器
		int sdk_level = android.os.Build.VERSION.SDK_INT;
		// API 17 and below use the static default adapter, while later levels ask BluetoothManager
		// through the application context.
		if(sdk_level <= 17){
			adapter = BluetoothAdapter.getDefaultAdapter();	
		}else{
			final BluetoothManager bluetoothManager = (BluetoothManager) 
					c.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
			adapter = bluetoothManager.getAdapter();
		}
		// A null adapter leaves available false, so the guarded methods return early instead of
		// dereferencing adapter.
		available = (adapter!=null);
		
		// This runs even without an adapter, so connect can still report its error through
		// bleHandler.
		initializeHandler();
	}
	
	//初始化Handler，根据执行该方法所在的线程获取对应的消息处理队列，主要用于相应蓝牙扫描、连接相关事件的回调
	void initializeHandler(){
		Looper looper;
		// The calling thread's Looper is preferred, so callbacks return on the thread that built
		// the manager; a thread without one falls back to the main Looper.
		if ((looper = Looper.myLooper()) != null) {
			bleHandler = new BleHandler(this, looper);
        }else if((looper = Looper.getMainLooper()) != null ){
        	bleHandler = new BleHandler(this, looper);
        }
	}
	
	//清理Handler
	void finializeHandler(){
		if(bleHandler != null){
			// This drops every pending message and the scan timer but keeps bleHandler itself, so
			// later calls can still post to it.
			bleHandler.removeCallbacksAndMessages(null);
		}
	}
	
	private static class BleHandler extends Handler {
        private BluetoothMgr mgr = null;

        public BleHandler(BluetoothMgr m, Looper looper) {
            super(looper);
            mgr = m;
        }
        @Override
        public void handleMessage(Message msg) {
        	if(mgr != null)
        		mgr.processMsg(msg);
        	else
                super.handleMessage(msg);
        }
        
    }	
	
	/**
	 * 消息处理，根据不同的消息类型，回调不同的消息处理接口
	 * @param msg	Message消息
	 */
    void processMsg(Message msg) {
    	// processMsg runs on bleHandler's Looper and reads the listener fields at dispatch time,
    	// so a listener set after a message was queued still receives that message.
    	switch(msg.what){
    	case MSG_SCAN_FOUND:	//有任意ble设备被扫描到
    		BleResult bleResult = (BleResult)msg.obj;
    		if(this.scanListener != null)
    			this.scanListener.onScanFound(bleResult);
    		break;
    	case MSG_SCAN_FAILED:
    		// A failure or finish is reported only if stopScan has not run since the last
    		// startScan or disconnect; found devices are forwarded regardless.
    		if(this.scanListener != null && !scanCanceled)
    			this.scanListener.onScanFailed(msg.arg1);
    		break;
    	case MSG_SCAN_FINISHED:
    		if(this.scanListener != null && !scanCanceled)
    			this.scanListener.onScanFinished();
    		break;
    	case MSG_COMM_CONNECTED:
    		// isConnected follows messages as they are handled, so it changes only after the
    		// queued GATT event reaches this thread.
    		isConnected = true;
    		GattResult gresult_c = (GattResult)msg.obj;
    		if(this.commListener != null)
    			this.commListener.onConnected(gresult_c.gatt);
    		break;
    	case MSG_COMM_DISCONNECTED:
    		isConnected = false;
    		GattResult gresult_d = (GattResult)msg.obj;
    		if(this.commListener != null)
    			this.commListener.onDisconnected(gresult_d.gatt);
    		break;
    	case MSG_COMM_SERVICES_DISCOVERED:
    		GattResult gresult_s = (GattResult)msg.obj;
    		if(this.commListener != null)
    			this.commListener.onServicesDiscovered(gresult_s.gatt);
    		break;
    	case MSG_COMM_CHARACTERISTIC_READ:
    		GattResult gresult_r = (GattResult)msg.obj;
    		if(this.commListener != null)
    			this.commListener.onCharacteristicRead(gresult_r.gatt, gresult_r.characteristic);
    		break;
    	case MSG_COMM_CHARACTERISTIC_CHANGED:
    		GattResult gresult_h = (GattResult)msg.obj;
    		if(this.commListener != null)
    			this.commListener.onCharacteristicChanged(gresult_h.gatt, gresult_h.characteristic);
    		break;
    	case MSG_ERROR:
    		Error error = (Error)msg.obj;
    		// Errors go only to a listener, so with no commListener set they are dropped.
    		if(this.commListener != null && error != null)
    			this.commListener.onError(error.errorCode, error.more);
    		break;
    	}
    }
	
	/**
	 * 获取蓝牙适配器引用
	 * @return BluetoothAdapter
	 */
	public BluetoothAdapter getAdapter(){
		return adapter;
	}	/** END: getAdapter */
	
	/**
	 * 注册蓝牙设备状态检测广播接收器
	 * @param handler 消息处理程序，处理对应的状态信息
	 */
	public void regBluetoothReceiver(Handler handler){
		// Nothing happens without an adapter. Any earlier receiver is unregistered first, so only
		// one is registered at a time and it reports to the latest handler.
		if(this.available){
			unregBluetoothReceiver();
			receiver = new BlueToothReceiver(handler);
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			context.registerReceiver(receiver, filter);
		}
	}	/** END: regBluetoothReceiver */
	
	/**
	 * 取消注册蓝牙设备状态检测广播接收器
	 */
	public void unregBluetoothReceiver(){
		if(this.available && receiver != null){
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}	/** END: unregBluetoothReceiver */
	
	
	/**
	 * 蓝牙模块是否可用
	 * @return true：可用	false：不可用
	 */
	public boolean isAvailable(){
		return available;
	}	/** END: isAvailable */
	
	
	/**
	 * 当前的手机设备是否支持低功耗蓝牙BLE
	 * @return	true：支持	false：不支持
	 */
	public boolean isSupportBLE(){
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
    		//支持低功耗蓝牙
			return true;
    	}else{
    		//不支持低功耗蓝牙
    		return false;
    	}
	}	/** END: isSupportBLE */
	
	/**
	 * 蓝牙模块是否启用
	 * @return true：已启用	false：未启用
	 */
	public boolean isEnabled(){
		// Checking available first keeps a null adapter from being dereferenced.
		if(available && adapter.isEnabled()){
			return true;
		}else{
			return false;
		}
	}	/** END: isEnabled */
	
	/**
	 * 获取当前BluetoothManager实例，并完成初始化。<br>单例模式，建议不要多次获取
	 * @param context Android上下文环境
	 * @return BluetoothManager实例
	 */
	public static BluetoothMgr getInstance(Context context){
		if(oneInstance == null)
			oneInstance = new BluetoothMgr(context);
		return oneInstance;
	}	/** END: getInstance */

	/**
	 * (经典蓝牙)开始进行蓝牙设备扫描
	 * @return true：扫描已开始	false：失败
	 */
	public boolean startDiscovery(){
		
		if(!isEnabled()){
			return false;
		}
		
		// A discovery that is already running is cancelled first, so that the new one starts
		// afresh.
		if(adapter.isDiscovering())
			adapter.cancelDiscovery();
		
		return adapter.startDiscovery();
		
	}	/** END: startDiscovery */
	
	/**
	 * （低功耗蓝牙）开始进行蓝牙设备扫描
	 * @param scanPeriodMillis 扫描时长，单位：毫秒，不合法值将被设置为{@link ScanPeriod#SP_MIN}
	 * @param s 扫描结果监听接口，异步反馈扫描到的蓝牙设备信息
	 * @return 返回处理码：0 --- 操作已开始，3 --- 蓝牙模块未启用
	 */
	@SuppressLint("NewApi")
	public long startScan(long scanPeriodMillis, final IScanListener s){
		
		// Returns 3 when Bluetooth is absent or off; in that case no timer is posted and
		// scanListener is left unchanged.
		if(!isEnabled()){
			return 3;
		}	
		
		// For example, 5000 and 30000 both become 10000, while 15000 is kept.
		if(scanPeriodMillis < ScanPeriod.SP_MIN || scanPeriodMillis > ScanPeriod.SP_MAX)
			scanPeriodMillis = ScanPeriod.SP_MIN;
		
		//定时器，在设定的时间后停止搜索
		Log.d(TAG, "stop scan...after "+scanPeriodMillis+"ms");
		int sdk_level = android.os.Build.VERSION.SDK_INT;
		scanListener = s;	//从外部传入
		// This timer stops the scan and posts MSG_SCAN_FINISHED. stopScan removes it, so it can
		// not end a later scan.
		bleHandler.postDelayed(scanTimer = new Runnable() {
			@Override
			public void run() {
				stopLeScan(sdk_level);
				if(bleHandler != null)
					bleHandler.sendEmptyMessage(MSG_SCAN_FINISHED);				
			}
		}, scanPeriodMillis);
		
		// Reset before the scan starts, so this scan's finish or failure reaches the listener even
		// if an earlier scan was stopped.
		scanCanceled = false;
		Log.d(TAG, "startLeScan...");
		if(sdk_level >= 21){
			// Made once, and only here, so that systems below API 21 never load ScanCallback.
			if(callback21Later == null)
				callback21Later = new ScanCallback() {
					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						// API 21 results are fed into the same LeScanCallback used on older
						// systems, so both paths post MSG_SCAN_FOUND identically; a missing scan
						// record becomes null bytes.
						callback.onLeScan(result.getDevice(), result.getRssi(),
								result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
					}
					
					@Override
					public void onScanFailed(int errorCode) {
						if(bleHandler != null)
							bleHandler.obtainMessage(MSG_SCAN_FAILED, errorCode, 0).sendToTarget();
					}
				};
			adapter.getBluetoothLeScanner().startScan((ScanCallback)callback21Later);
		}else
			adapter.startLeScan(callback);
		
		// 0 only means the scan was requested; on API 21 and up, a scanner failure arrives later
		// through onScanFailed.
		return 0;
	}	/** END: startScan */
	
	/**
	 * Declared as Object and filled by startScan, then passed as the ScanCallback to stop an API
	 * 21 scan.
	 */
	private Object callback21Later = null;
	
	/**
	 * BLE低功耗蓝牙扫描结果回调接口
	 */
	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback callback = 
				new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			
			//转发给bleHandler处理
			if(bleHandler != null){
				// Posting to bleHandler moves each result onto the manager's Looper before any
				// listener sees it. Nothing is filtered here, and addOne is where callers can drop
				// repeats by MAC.
				Message msg = bleHandler.obtainMessage(MSG_SCAN_FOUND, 
						new BleResult(device,rssi,scanRecord));
				bleHandler.sendMessage(msg);
			}
			
		}
		
	};	/** END: callback */

	/**
	 * 停止进行蓝牙设备扫描，通常在适配器的新设备发现中使用。一旦适配器的新设备发现被停止，
	 * 应用立即向其他设备（如连接到一个指定服务）发送连接请求，或停止所有蓝牙操作
	 */
	@SuppressLint("NewApi")
	public void stopScan(){
		if(!available)
			return;
		// Set before stopping, so a MSG_SCAN_FINISHED already queued by the timer is not passed
		// to the listener.
		scanCanceled = true;
		bleHandler.removeCallbacks(scanTimer);
		Log.d(TAG, "stopScan...");
		int sdk_level = android.os.Build.VERSION.SDK_INT;
		stopLeScan(sdk_level);
	}	/** END: stopScan */
	
	/**
	 * 停止BLE扫描：API 21及以上停止BluetoothLeScanner的扫描，否则停止startLeScan的扫描
	 * @param sdk_level 系统API级别
	 */
	@SuppressLint("NewApi")
	private void stopLeScan(int sdk_level){
		// With Bluetooth off there is no scanner, and stopLeScan does nothing.
		BluetoothLeScanner scanner = sdk_level >= 21 ? adapter.getBluetoothLeScanner() : null;
		// Below API 21, or when no API 21 callback has been made yet, the older stopLeScan path is
		// used.
		if(scanner != null && callback21Later != null)
			scanner.stopScan((ScanCallback)callback21Later);
		else
			adapter.stopLeScan(callback);
	}	/** END: stopLeScan */
	
	
	/**
	 * 取消进行设备发现（经典蓝牙）
	 * @return true：设备发现已取消	false：失败，或蓝牙模块不可用
	 */
	public boolean cancelDiscovery(){
		
		if(!isEnabled()){
			return false;
		}
		
		return adapter.cancelDiscovery();
	}	/** END: cancelDiscovery */
	
	
	/**
	 * 是否正在经典蓝牙设备发现中
	 * @return	true：正在扫描	false：未扫描蓝牙设备，或蓝牙模块不可用
	 */
	public boolean isDiscovering(){
		
		if(!isEnabled()){
			return false;
		}
		
		return adapter.isDiscovering();
	}	/** END: isDiscovering */
	
	/**
	 * 当前设备是否已连接蓝牙设备
	 * @return true：已连接	false：未连接，或蓝牙模块不可用
	 */
	public boolean isConnected(){
		
		// Reports false whenever Bluetooth is off, even if the flag was last set to true.
		if(!isEnabled())
			return false;
		
		return isConnected;
	}	/** END: isConnected */

	/**
	 * 连接指定蓝牙设备
	 * <br>提供异步反馈，支持连接、断开、读写等事件回调
	 * @param mac 要连接的设备MAC
	 * @param lis 连接情况回调接口
	 * 
	 */
	@SuppressLint("NewApi")
	public void connect(String mac, ICommListener lis){
		// The listener is stored before any check, so the validation errors below are delivered to
		// it, later and on the handler's thread.
		commListener = lis;
		if(!isEnabled()){
			// Error codes used in this class: 0 means Bluetooth is absent or off, 1 a bad MAC, 2 a
			// refused reconnect, 3 failed service discovery and 4 a failed characteristic read.
			Message msg = bleHandler.obtainMessage(MSG_ERROR, 
					new Error(0,""));
			bleHandler.sendMessage(msg);
			return;
		}
		
		// checkBluetoothAddress expects the upper-case colon form, such as 00:11:22:AA:BB:CC; a
		// lower-case address is rejected here with error 1.
		if(mac==null || mac.length()==0 || !isMACValid(mac)){
			Message msg = bleHandler.obtainMessage(MSG_ERROR, 
					new Error(1,""));
			bleHandler.sendMessage(msg);
			return;
		}	
		
		// A reconnect is tried only when the MAC matches the remembered one, ignoring case, and a
		// GATT still exists; after release the GATT is null, so connectGatt is called afresh.
		if(lastConnectedDevMac!=null 
				&& mac.equalsIgnoreCase(lastConnectedDevMac)
				&& bluetoothGatt!=null){
			//连接上次已连接的设备
			boolean res = bluetoothGatt.connect();
			
			if(res) this.setLastConnectedDeviceMac(mac);
			else{
				Message msg = bleHandler.obtainMessage(MSG_ERROR, 
						new Error(2, mac));
				bleHandler.sendMessage(msg);
			}
			return;
		}
		
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		// autoConnect is false. The outcome arrives through gattCallback, and lastConnectedDevMac
		// is not updated on this path. Only one GATT is kept, so the one before is closed.
		if(bluetoothGatt != null)
			bluetoothGatt.close();
		bluetoothGatt = device.connectGatt(context, false, gattCallback);
		
	}	/** END: connect */
	
	/**
	 * 断开当前连接的蓝牙设备
	 */
	public void disconnect(){
		if(!isEnabled())
			return;
		// Cleared immediately instead of waiting for the callback; a later MSG_COMM_DISCONNECTED
		// clears it again and notifies the listener.
		this.isConnected = false;
		// This also re-enables scan finish and failure reporting, as startScan does.
		scanCanceled = false;
		if(bluetoothGatt != null)
			bluetoothGatt.disconnect();
	}	/** END: disconnect */
	
	/**
	 * 释放当前使用的Gatt资源
	 */
	@SuppressLint("NewApi")
	public void release(){
		// disconnect does nothing when Bluetooth is off, but the GATT below is still closed.
		disconnect();
		if(bluetoothGatt != null){
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
		// Pending messages are removed, so events queued before release are not delivered.
		finializeHandler();
		if(adapter != null)
			adapter.cancelDiscovery();
	}	/** END: release */
	
	/**
	 * 检查目标MAC地址字符串是否合法
	 * @param address	MAC字符串
	 * @return true：合法	false：不合法
	 */
	public boolean isMACValid(String address){
		return BluetoothAdapter.checkBluetoothAddress(address);
	}	/** END: isMACValid */
	
	/**
	 * 记录一个新设备；经过筛选，不在列表中才记入列表中
	 * @param bleResult 待添加的设备
	 */
	public void addOne(BleResult bleResult){
	
		// Entries without a device or with an invalid MAC are skipped, so each entry this method
		// adds has an address that isExist and deleteOne can compare.
		if(bleResult == null 
				|| bleResult.device == null
				|| !isMACValid(bleResult.device.getAddress()))
				return;
		
		BoolResult ret = isExist(bleResult);
		// For example, a second result for 00:11:22:AA:BB:CC is dropped even if its RSSI differs,
		// and the first entry stays.
		if(!ret.code)	//列表中不存在该设备，则添加到列表中
			this.devList.add(bleResult);
		
	}	/** END: addOne */
	
	/**
	 * Result of isExist. location is also 0 when the device is missing, so code must be checked
	 * before location is used.
	 */
	public class BoolResult{
		public BoolResult(boolean code, int location){
			this.code = code;
			this.location = location;
		}
		/**
		 * 列表中是否存在该设备，true：存在	false：不存在
		 */
		public boolean code = false;	
		/**
		 * 该设备在列表中的位置(0 ~ length-1)，不存在时为0
		 */
		public int location = 0;
	}
	
	/**
	 * 查看当前给定的设备是否已在列表中
	 * @param mac	设备MAC
	 * @return true：存在	false：不存在
	 */
	public BoolResult isExist(String mac){
		
		// Empty or invalid MACs are reported as absent rather than causing an exception.
		if(mac==null || mac.length()==0
				|| !isMACValid(mac))
			return new BoolResult(false,0);
		
		//当前设备列表为空，直接返回false
		if(isDevListEmpty())
			return new BoolResult(false,0);
		
		BoolResult ret = new BoolResult(false,0);
		
		int i = 0;
		for (BleResult d : devList)
		{
		    // The comparison ignores case. For example, with entries A and B and a mac equal to
		    // B's address, the loop yields (true, 1).
		    if(d.device.getAddress().equalsIgnoreCase(mac)){
		    	ret = new BoolResult(true,i);
		    	break;
		    }
		    i++;
		}
		
		return ret;
		
	}	/** END: isExist */
	
	
	/**
	 * 查看当前给定的设备是否已在列表中
	 * @param bleResult	待添加的设备
	 * @return true：存在	false：不存在
	 */
	public BoolResult isExist(BleResult bleResult){
		
		if(bleResult == null 
				|| bleResult.device == null
				|| bleResult.device.getAddress()==null
				|| !isMACValid(bleResult.device.getAddress()))
			return new BoolResult(false,0);
		
		return isExist(bleResult.device.getAddress());
	}	/** END: isExist */
	
	/**
	 * 删除列表中某个设备，给定设备的MAC
	 * @param mac 待删除的设备的MAC
	 */
	public void deleteOne(String mac){
		// Unlike isExist, this does not validate the MAC. Only the first match is removed, and at
		// most one exists when every entry came from addOne.
		if(mac==null || mac.length()==0)
			return;
		
		for(int i = 0; i < devList.size(); i++){
			BleResult result = devList.get(i);
			if(result.device.getAddress().equalsIgnoreCase(mac)){
				// Breaking right after the removal keeps the loop from running over the shifted
				// indices.
				devList.remove(i);	//从列表中删除
				break;
			}
		}
	}	/** END: deleteOne */
	
	/**
	 * 清空整个设备列表，删除所有的设备信息
	 */
	public void clearAllDevices(){
		devList.clear();
	}	/** END: clearAllDevices */
	
	/**
	 * 查找一个指定位置的设备
	 * @param pos 整数，位置范围，0 ~ length-1
	 * @return	null:	该位置没有设备
	 *			<br>others： 该位置的设备
	 */
	public BleResult findOne(int pos){
		if(pos < 0 || pos >= devList.size())
			return null;
		
		return devList.get(pos);
	}
	
	/**
	 * 获取当前的设备列表，返回包含所有设备信息的列表
	 * @return 对应的列表引用
	 */
	public List<BleResult> getDevList(){
		// This returns the live list, so changes a caller makes to it affect isExist, addOne and
		// findOne.
		return devList;
	}	/** END: getDevList */

	/**
	 * 获取当前连接的设备所支持的GATT服务列表，在services discovered事件发生后该方法才能返回
	 * @return	null:	<br>	 &nbsp;&nbsp;&nbsp;未连接设备 <br>others：设备支持的GATT服务列表 
	 */
	@SuppressLint("NewApi")
	public List<BluetoothGattService> getSupportedGattServices() {
    	
        // Returns null only when no GATT exists, that is, before the first connect or after
        // release.
        if (bluetoothGatt == null) 
        	return null;

        return bluetoothGatt.getServices();
    }
	
	
	/**
	 * 检查设备列表是否为空
	 * @return true：空	false：不空
	 */
	public boolean isDevListEmpty(){
		if(devList==null || devList.isEmpty())
			return true;
		
		return false;
	}
	
	/**
	 * 设置最后连接的设备MAC地址，每次连接设备都应该调用以保持主页面的连接&断开按钮的状态一致
	 * @param mac
	 */
	public void setLastConnectedDeviceMac(String mac){
		// connect reads this value to decide whether to reuse the existing GATT instead of
		// creating a new one.
		this.lastConnectedDevMac = mac;
	}	/** END: setLastConnectedDeviceMac */
	
	/**
	 * 获取最后连接的设备的MAC地址，不需要每次都遍历所有设备
	 * @return 最后连接的设备MAC地址
	 */
	public String getLastConnectedDeviceMac(){
		return lastConnectedDevMac;
	}	/** END: getLastConnectedDeviceMac */
	
	@SuppressLint("NewApi")
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Returns false when there is no GATT. A true result means the read was issued, and the
        // value later arrives as MSG_COMM_CHARACTERISTIC_READ or as error 4.
        if (bluetoothGatt != null) {
            return bluetoothGatt.readCharacteristic(characteristic);
        }else{
        	return false;
        }
    }
	
	@SuppressLint("NewApi")
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
            boolean enabled) {
	    if (bluetoothGatt != null) {
	        // This only enables local delivery of changes to onCharacteristicChanged; no
	        // descriptor is written to the remote device here.
	        return bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
	    }else{
        	return false;
        }
	}
	
	/**
	 * Writes information to a given characteristic.
	 * <br>
	 * <br>Requires {@link android.Manifest.permission#BLUETOOTH} permission.
	 * @param characteristic the characteristic to write
	 * @return true, if the characteristic was successfully written to the device
	 */
	@SuppressLint("NewApi")
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (bluetoothGatt != null) {
	        return bluetoothGatt.writeCharacteristic(characteristic);
	    }else{
	    	return false;
	    }
	}
	
	//***************************	以下为蓝牙连接回调事件，仅支持Android 4.3以上版本！
	@SuppressLint("NewApi")
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // status is not examined, so only newState decides which message is sent; other states
            // post nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                
            	//let the UI know
            	Message msg = bleHandler.obtainMessage(MSG_COMM_CONNECTED, 
        				new GattResult(gatt, null));
            	bleHandler.sendMessage(msg);

                // Attempts to discover services after successful connection.
            	if(bluetoothGatt != null)
            		bluetoothGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            	 //let the UI know
            	Message msg = bleHandler.obtainMessage(MSG_COMM_DISCONNECTED, 
        				new GattResult(gatt, null));
            	bleHandler.sendMessage(msg);
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //使用getSupportedGattServices()方法返回的结果
            	Message msg = bleHandler.obtainMessage(MSG_COMM_SERVICES_DISCOVERED, 
        				new GattResult(gatt, null));
            	bleHandler.sendMessage(msg);
            } else {
                Log.w(TAG, "onServicesDiscovered - status = " + status);
                // A failed discovery becomes error 3, with the numeric status included in the
                // text.
                Message msg_d = bleHandler.obtainMessage(MSG_ERROR, 
        				new Error(3, 
        				"onServicesDiscovered - status = " + status));
                bleHandler.sendMessage(msg_d);
            }
        }
        
        @Override
        //on receive chars from BLE device
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
        	// Notifications carry no status and are forwarded every time, together with the
        	// characteristic object.
        	Message msg = bleHandler.obtainMessage(MSG_COMM_CHARACTERISTIC_CHANGED, 
    				new GattResult(gatt, characteristic));
        	bleHandler.sendMessage(msg);
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	
            	Message msg = bleHandler.obtainMessage(MSG_COMM_CHARACTERISTIC_READ, 
        				new GattResult(gatt, characteristic));
            	bleHandler.sendMessage(msg);
            	
            }else{
            	Log.e(TAG, "onCharacteristicRead - status = " + status);
            	
            	// A failed read becomes error 4, with the numeric status included in the text.
            	Message msg = bleHandler.obtainMessage(MSG_ERROR, 
        				new Error(4, 
        				"onCharacteristicRead - status = " + status));
            	bleHandler.sendMessage(msg);
            }
        }

      
    };
    
    //*************************	以上为蓝牙连接回调事件，仅支持Android 4.3以上版本！
    
    /**
     * 蓝牙错误消息
     *
     */
    private class Error{
    	/**
    	 * more holds the MAC for code 2 and the status text for codes 3 and 4, and it is empty for
    	 * codes 0 and 1.
    	 */
    	public int errorCode;
    	public String more;
    	public Error(int code, String info){
    		errorCode = code;
    		more = info;
    	}
    }
    
}
