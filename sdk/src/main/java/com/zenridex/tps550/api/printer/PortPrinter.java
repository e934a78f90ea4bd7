/*
 * Finds a USB printer by vendor and product id, opens the Print library's single static port to
 * it, sends raw command bytes and prints bitmaps. connectUSB registers the receiver once, then
 * opens the port at once if permission is already held, or asks for permission so the receiver
 * opens the port when the grant arrives. The receiver also closes the port when a printer-class
 * device detaches, and reconnects on attach once a connection has been made. sendCommandUSB
 * writes, then optionally reads, and power-cycles the printer through model-specific controls when
 * nothing comes back.
 */
package com.zenridex.tps550.api.printer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.zenridex.tps550.api.fingerprint.FingerPrint;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import print.Print;

public class PortPrinter {
	/**
	 * Set only by the first connectUSB call; later calls keep that first context even if they pass
	 * another.
	 */
	Context mContext;
	private UsbDevice usbReader = null;
	private UsbManager mUsbManager = null;
	/**
	 * Only ever set to true, so after one successful open every later attach event triggers a
	 * reconnect, even after disconnectUSB.
	 */
	boolean hasConnect = false;
	/**
	 * Prevents registering the receiver twice; disconnectUSB clears it so the next connectUSB
	 * registers again.
	 */
	boolean hasRegBroadcast = false;
	
	public void connectUSB(Context appContext){
		try{
			// Cleared first so a scan that finds no matching device leaves usbReader null.
			usbReader = null;
			mUsbManager = null;
			
			if(mContext == null)
				mContext = appContext;
			if(!hasRegBroadcast)
				regBroadcast();
			PendingIntent mPermissionIntent = null;
			
			// Above API 30 a PendingIntent must declare mutability. It is mutable there, so the
			// system can add the device and its answer, and names this package. Older releases
			// keep flags 0.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
				mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
						new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()), PendingIntent.FLAG_MUTABLE);
			} else {
				mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
						new Intent(ACTION_USB_PERMISSION), 0);
			}
			
			mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();
			Iterator<UsbDevice> iterator = deviceHashMap.values().iterator();
			while(iterator.hasNext()){
				UsbDevice usbDevice = iterator.next();
				int pid = usbDevice.getProductId();
				int vid = usbDevice.getVendorId();
				// The loop returns at the first matching device that already has permission; for
				// one without permission it requests permission and keeps scanning, and the
				// receiver opens the port later.
				if(pid == 0x028d && vid == 0x28e9){
					usbReader = usbDevice;
					if(mUsbManager.hasPermission(usbDevice)){
						// Here hasConnect is set whatever PortOpen returns, while the receiver
						// counts only a nonzero result as a connection.
						int ret = Print.PortOpen(mContext, usbReader);
						Log.d("long", "PortOpen ret="+ret);
						hasConnect = true;
						return;
					} else {
						mUsbManager.requestPermission(usbDevice, mPermissionIntent);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	public void disconnectUSB(){
		if(mContext != null){
			if(mUsbReceiver != null && hasRegBroadcast) {
				mContext.unregisterReceiver(mUsbReceiver);
				hasRegBroadcast = false;
			}
			try {
				Print.PortClose();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}
	
	public byte[] sendCommandUSB(byte[] cmds, int timeoutSeconds) {
		return sendCommandUSB(cmds, timeoutSeconds, true);
	}
	
	/**
	 * Returns null when isNeedReset is false or an exception is caught, otherwise the bytes
	 * ReadData gave back, including the empty reply that triggers a reset.
	 */
	public byte[] sendCommandUSB(byte[] cmds, int timeoutSeconds, boolean isNeedReset) {
		byte[] receiveData = null;
		
		try{
			// Only commands under 64 bytes are logged as hex, so a 3-byte command is logged and a
			// 200-byte image is not.
			if(cmds != null && cmds.length < 64)
				Log.d("long", "send["+StringUtil.toHexString(cmds)+"]");
			Print.WriteData(cmds);
			Log.d("long", "write complere -------------");
			if(isNeedReset) {
				receiveData = Print.ReadData(timeoutSeconds);
				String receiveDataStr = StringUtil.toHexString(receiveData);
				Log.d("long", "after ReadData timeout ["+timeoutSeconds+"] needReset["+isNeedReset+"] receive["+receiveDataStr+"]");
				// On no reply the printer is switched off, held for 1 s, switched on and given 3
				// s, so the caller blocks at least 4 s here.
				if("".equals(receiveDataStr)) { // no response
					Log.d("long", "reset");
					
					// The same model test is repeated for the power-on step so both steps use the
					// same control, with 0 for off and 1 for on.
					String model = SystemUtil.getProperty("ro.internal.model", "");
					if ("C2".equals(model) || "C1P".equals(model) || "C1".equals(model) || "C1Pro".equals(model) || "C1S".equals(model)) {
						FingerPrint.C1_resetPrinter(0);
					} else if ("C1B".equals(model)) {
						FingerPrint.C1B80mmPrinterPowerControl(0);
					} else {
						FingerPrint.TPS711LedControl(4, 0);
					}
					Thread.sleep(1000);
					
					if ("C2".equals(model) || "C1P".equals(model) || "C1".equals(model) || "C1Pro".equals(model) || "C1S".equals(model)) {
						FingerPrint.C1_resetPrinter(1);
					} else if ("C1B".equals(model)) {
						FingerPrint.C1B80mmPrinterPowerControl(1);
					} else {
						FingerPrint.TPS711LedControl(4, 1);
					}
					Thread.sleep(3000);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return receiveData;
	}
	
	private void regBroadcast(){
		// One filter covers the permission answer and both attach and detach events.
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		mContext.registerReceiver(mUsbReceiver, filter);
		hasRegBroadcast = true;
	}
	/**
	 * Must match the action of the PendingIntent built in connectUSB, or the permission answer
	 * never reaches this receiver.
	 */
	private static final String ACTION_USB_PERMISSION =
			"com.android.example.USB_PERMISSION";
	private BroadcastReceiver mUsbReceiver =
			new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				String action = intent.getAction();
				Log.d("long", "mUsbReceiver action["+action+"]");
				if(ACTION_USB_PERMISSION.equals(action)){
					synchronized (this) {
						usbReader = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)){
							int connectResult = Print.PortOpen(mContext, usbReader);
							if(connectResult != 0){
								Log.d("long", "connect success 2");
								hasConnect = true;
							} else{
								Log.d("long", "connect fail 2");
								return;
							}
						} else {
							return;
						}
					}
				}
				else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
					usbReader = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					
					if(usbReader != null){
						int interfaceCount = usbReader.getInterfaceCount();
						
						for(int i = 0; i < interfaceCount; i++){
							UsbInterface mInterface = usbReader.getInterface(i);
							// The port is closed once for each printer-class interface on the
							// detached device, whichever device it is.
							if(UsbConstants.USB_CLASS_PRINTER == mInterface.getInterfaceClass()){
								boolean closeResult = Print.PortClose();
								Log.d("long", "mUsbReceiver detach closeResult["+closeResult+"]");
							}
						}
					}
				}
				else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)){
					// Reconnects only if a connection was made before.
					if(hasConnect) {
						Log.d("long", "mUsbReceiver attach connectUSB again");
						connectUSB(mContext);
					}
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	private ExecutorService executorService = Executors
			.newSingleThreadExecutor();
	/**
	 * Recycles the bitmap even when printing throws, so callers must not reuse it afterward.
	 */
	public void printImage(final Bitmap bitmap) {
		int ret = 0;
		try {
			ret = Print.PrintBitmap(bitmap, 0, 0);
			// A nonnegative result bumps the persisted print count, for example a stored "41"
			// becomes "42"; a missing value starts from "0".
			if (ret >= 0) {
				// Read the stored print count
				long count = Long.valueOf(SystemUtil.getProperty("persist.print.count", "0"));
				// Increase the print count
				count = count + 1;
				SystemUtil.setProperty("persist.print.count", count + "");
			}
		}catch (Exception e) {
			
		}
		bitmap.recycle();
	}
}
