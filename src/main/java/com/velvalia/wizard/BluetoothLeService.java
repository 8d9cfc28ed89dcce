/*
 * Bound service that owns one BLE GATT connection and reports its events to the app as broadcasts.
 * A client binds through LocalBinder, calls initialize() to get the adapter, then
 * connect(address). Connection, discovery, read, write and notification callbacks each become an
 * Intent carrying a Bundle under "bluetooth.le.bundle", delivered only to this app's package. The
 * bluetoothGatt and deviceAddress fields are shared by the public methods and gattCallback, and
 * close() resets both, so after a disconnect or unbind the next connect() builds a fresh GATT.
 * Read, write and notification calls do nothing until initialize() and connect() have set the
 * adapter and the GATT.
 */
package com.velvalia.wizard;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
	private static final String TAG = BluetoothLeService.class.getSimpleName();

	/**
	 * Parsed once and compared in setCharacteristicNotification to decide whether the client
	 * configuration descriptor must also be written.
	 */
	public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString(BleUuids.NOTIFY_CHARACTERISTIC);
	
	private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;  
    private String deviceAddress;  
    private BluetoothGatt bluetoothGatt;  
    private int connectionState;
    
    /**
     * Hands back the service object itself rather than an IPC proxy, so only clients in the same
     * process can use it, and getService is package-private, so callers must be in
     * com.velvalia.wizard.
     */
    class LocalBinder extends Binder {  
        BluetoothLeService getService() {  
            return BluetoothLeService.this;  
        }  
    }  

    // 得到一个远程设备的 GATT 功能的回调. 这些回调被用来接受结果，由于BluetoothGatt API请求结果。
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    	@Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    		String intentAction;  
            // The connected broadcast goes out before discovery starts; discovery results arrive
            // later in onServicesDiscovered. Intermediate states such as connecting are ignored
            // and broadcast nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {  
                intentAction = "bluetooth.le.ACTION_GATT_CONNECTED";  
                connectionState = BluetoothProfile.STATE_CONNECTED;  
                broadcastConnectionState(intentAction, status, newState);  
                boolean result = bluetoothGatt.discoverServices();
                Log.i(TAG, "Connected to GATT server, Attempting to start service discovery:" + result);  
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {  
                // Broadcasts first and then calls close(), which nulls bluetoothGatt and
                // deviceAddress, so a later connect() to the same address creates a new GATT
                // instead of reusing this one.
                intentAction = "bluetooth.le.ACTION_GATT_DISCONNECTED";  
                connectionState = BluetoothProfile.STATE_DISCONNECTED;  
                Log.i(TAG, "Disconnected from GATT server. status=" + status + " new state=" + newState);  
                broadcastConnectionState(intentAction, status, newState);
                close();
            }  			
		}
    	
    	@Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {  
            // Only success is broadcast; a failed discovery is just logged, so receivers get no
            // event for it.
            if (status == BluetoothGatt.GATT_SUCCESS) {  
            	broadcastStatus("bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", status);
            	// The lookup result is only used for logging; a missing service does not change
            	// the broadcast already sent.
            	BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(BleUuids.SESSION_KEY_SERVICE));
            	if (service == null) {
            		Log.d(TAG, "onServicesDiscovered, service SESSION KEY not found.");
            	}
            } else {  
                Log.w(TAG, "onServicesDiscovered received: " + status);  
            }  
        }  
    	
    	@Override 
    	public void onCharacteristicRead(BluetoothGatt gatt,
    	                                     BluetoothGattCharacteristic characteristic,
    	                                     int status) {
    		 // Failed reads are dropped without a broadcast. Successful reads use the same action
    		 // as notifications, so receivers tell them apart only by the UUID in the bundle.
    		 if (status == BluetoothGatt.GATT_SUCCESS) {  
    	            broadcastCharacteristic("bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);  // 读操作
    	        }
    	}
    	
    	@Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.w(TAG, "onCharacteristicWrite, status=" + status + " name=" + BleUuids.describe(characteristic.getUuid().toString(), " Unknow"));
            // A successful write to a characteristic with the readback prefix starts a read, whose
            // value arrives as ACTION_DATA_AVAILABLE; a failed one is broadcast as written. Writes
            // to the main write characteristic are broadcast as written whatever the status. The
            // bundle carries no status, and writes to any other characteristic are only logged.
            if (characteristic.getUuid().toString().startsWith(BleUuids.READBACK_CHARACTERISTIC_PREFIX)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// 写成功
					readCharacteristic(characteristic);
				} else {
					broadcastCharacteristic("bluetooth.le.ACTION_DATA_WRITED", characteristic);
				}
			} else if (characteristic.getUuid().toString().equals(BleUuids.WRITE_CHARACTERISTIC)) {
				broadcastCharacteristic("bluetooth.le.ACTION_DATA_WRITED", characteristic);
			}
        }  
  
        @Override  
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {  
            broadcastCharacteristic("bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);  
        }

	};

	private final IBinder binder = new LocalBinder();

    /**
     * The manager is cached across calls, but the adapter is fetched again each time; every other
     * method checks bluetoothAdapter, so they all fail until this returns true.
     */
    public boolean initialize() {  
    	if (bluetoothManager == null) {  
            bluetoothManager = (BluetoothManager)
            		getSystemService(Context.BLUETOOTH_SERVICE);  
            if (bluetoothManager == null) {  
                Log.e(TAG, "Unable to initialize BluetoothManager.");  
                return false;  
            }  
        }  
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {  
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");  
            return false;  
        }  
        
        return true;  
    }  
    
    /**
     * 连接到设备的物理地址GATT服务器hosated(可选)。当连接被发起，连接结果将返回通过调用回调。
     * @param address 远程设备的物理地址目标
     * @return 如果连接被发起∫，返回true;错误的返回性
     */
    public boolean connect(final String address) {  
        // A true return means an attempt has started, not that the link is up; the outcome comes
        // through onConnectionStateChange.
        if (bluetoothAdapter == null || address == null) {  
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");  
            return false;  
        }  
  
        // Reconnecting to the remembered address reuses the existing GATT object through
        // gatt.connect() instead of opening a second one.
        if (address.equals(deviceAddress) && bluetoothGatt != null) {  
            Log.d(TAG,  "Trying to use an existing mBluetoothGatt for connection.");  
            if (bluetoothGatt.connect()) {  
                return true;  
            } else {  
                return false;  
            }  
        }  
  
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);  
        if (device == null) {  
            Log.w(TAG, "Device not found.  Unable to connect.");  
            return false;  
        }  
  
        // autoConnect is false, so the stack makes one direct attempt rather than waiting for the
        // device to come into range.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);  
        Log.d(TAG, "Trying to create a new connection.");  
        deviceAddress = address;  
        return true;  
    }  
    
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
    	// Copied to a local so that a close() nulling the field between the check and the call
    	// cannot cause a NullPointerException here; the same pattern is used in the read and
    	// notification methods.
    	BluetoothGatt gatt = bluetoothGatt;
    	if (bluetoothAdapter != null && gatt != null) {
    		// Sends the value already stored in the characteristic, so the caller must set it
    		// first; the result arrives in onCharacteristicWrite.
    		return gatt.writeCharacteristic(characteristic);
    	} else {
    		Log.w(TAG, "writeCharacteristic, BluetoothAdapter not initialized");
		}
    	return false;
    }
    
    public void disconnect() {
    	if (bluetoothAdapter == null) {
            Log.w(TAG, "disconnect, BluetoothAdapter not initialized");  
            return;  
        }
    	
    	if (bluetoothGatt == null) {
    		Log.w(TAG, "disconnect, BluetoothGatt not initialized");  
            return;  
		}
    	
    	// Only requests the disconnect; the GATT is released later, when the disconnected callback
    	// calls close().
    	bluetoothGatt.disconnect();
    }
 
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = bluetoothGatt;
        if (bluetoothAdapter == null || gatt == null) {  
            Log.w(TAG, "readCharacteristic, BluetoothAdapter not initialized");
            return;  
        }  
        // The returned boolean is discarded, so a request the stack refuses produces neither a
        // broadcast nor a log line.
        gatt.readCharacteristic(characteristic);  
    }
    
    // 允许您设置不管在远程装置特性通知是否已启用。具体地说，这样做是为了通知\indications为一个给定的特征。
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        BluetoothGatt gatt = bluetoothGatt;
        if (bluetoothAdapter == null || gatt == null) {  
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;  
        }  
        
        // Local registration alone lets callbacks through; for the notify characteristic the
        // remote side is also told to send, by writing the client configuration descriptor.
        gatt.setCharacteristicNotification(characteristic, enabled);
		
        if (BluetoothLeService.NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
        	BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
					UUID.fromString(BleUuids.CLIENT_CHARACTERISTIC_CONFIG));
        	if (descriptor == null) {
        		// A missing descriptor leaves local registration in place and skips the remote
        		// write.
        		return;
        	}
        	descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }
    
    private void broadcastStatus(final String action, int status) {
        final Intent intent = new Intent(action);
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        intent.putExtra("bluetooth.le.bundle", bundle);
        // Limits delivery to receivers in this app's package; all three broadcast helpers do the
        // same.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
  
    private void broadcastConnectionState(final String action, int status, int newState) {  
        final Intent intent = new Intent(action);  
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putInt("newState", newState);
        intent.putExtra("bluetooth.le.bundle", bundle);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);  
    }
  
    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {  
        final Intent intent = new Intent(action);
        
        Log.v(TAG, "Get GattCharacteristic uuid=" + characteristic.getUuid().toString() + " action=" + action);
  
        Bundle bundle = new Bundle();
        // Takes the characteristic's cached value at broadcast time, stored under
        // "bluetooth.le.EXTRA_DATA" next to the UUID string under "bluetooth.le.bundle.NAME".
        byte[] data = characteristic.getValue();
        bundle.putString("bluetooth.le.bundle.NAME", characteristic.getUuid().toString());
        bundle.putByteArray("bluetooth.le.EXTRA_DATA", data);
        intent.putExtra("bluetooth.le.bundle", bundle);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);  
    } 
    
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
    
    @Override  
    public boolean onUnbind(Intent intent) {  
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example, close() is 
        // invoked when the UI is disconnected from the Service.
        close();
        // Service.onUnbind returns false by default, so onRebind is not called when a client binds
        // again.
        return super.onUnbind(intent);  
    }  
  
    public void close() {  
        if (bluetoothGatt == null) {  
            return;  
        }  
        // Clearing the address stops connect() from taking the reuse path; a second close()
        // returns at once because the field is already null.
        deviceAddress = null;  
        disconnect();// 先断开
        bluetoothGatt.close();  
        bluetoothGatt = null;
    }  
    

    /** 
     * 获取设备支持的GATT服务
     */  
    public List<BluetoothGattService> getSupportedGattServices() {  
        // Returns null before connect() and after close(); the list is only filled once service
        // discovery has finished.
        if (bluetoothGatt == null)  
            return null;  
        return bluetoothGatt.getServices();  
    }
}
