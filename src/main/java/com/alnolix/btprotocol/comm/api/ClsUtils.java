/*
 * Reaches hidden Bluetooth device and adapter methods through Java reflection. Most helpers look a
 * method up by name on the class passed in, invoke it on the given device or adapter, log the
 * outcome and return the boxed result unboxed. The setPin, setPasskey, setPairingConfirmation and
 * setRemoteOutOfBandData helpers catch their own exceptions and report true in every case, while
 * the others let reflection exceptions reach the caller. pair ties them together: it stops
 * discovery, enables the adapter if needed, validates the address, then calls setPin and
 * createBond in an order that depends on the current bond state. The class holds no state besides
 * its log tag.
 */
package com.alnolix.btprotocol.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 *  类说明：通过反射调用蓝牙隐藏接口
 *  1、createBond 配对蓝牙设备
 *  2、removeBond 取消配对
 *  3、setPin 设置配对PIN码
 *  4、setPasskey 添加配对码
 *  5、setPairingConfirmation 配对确认
 *  6、cancelPairingUserInput 取消用户输入
 *  7、createInsecureRfcommSocketToServiceRecord 创建非保护的SPP连接套接字
 *  8、createRfcommSocketToServiceRecord 创建保护的SPP连接套接字
 *  9、createInsecureRfcommSocket 按端口创建非保护的连接套接字
 *  10、createRfcommSocket 按端口创建保护的连接套接字
 *  11、cancelBondProcess 取消配对过程
 */
public class ClsUtils {
	/**
	 * Log tag shared by every BluetoothLog call in this class.
	 */
	private static final String TAG = "ClsUtils";

	/**
	 * 与设备配对
	 */
	static public boolean createBond(Class<? extends BluetoothDevice> btClazz, BluetoothDevice btDevice)
			throws Exception {
		// getMethod finds only public methods, but it also searches superclasses, so a subclass
		// Class object still resolves createBond. A missing method throws NoSuchMethodException to
		// the caller.
		Method createBondMethod = btClazz.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		// invoke boxes the primitive boolean result into a Boolean, which is unboxed here.
		return returnValue.booleanValue();
	}

	/**
	 * 与设备解除配对
	 */
	static public boolean removeBond(Class<?> btClazz, BluetoothDevice btDevice)
			throws Exception {
		// Same lookup-and-invoke pattern as createBond. Any reflection failure propagates to the
		// caller, including an InvocationTargetException that wraps an error thrown by removeBond
		// itself.
		Method removeBondMethod = btClazz.getMethod("removeBond");
		Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	static public boolean
			setPin(Class<? extends BluetoothDevice> btClazz, BluetoothDevice btDevice, String str)
					throws Exception {
		try {
			// getDeclaredMethod searches only the exact class passed in, not its superclasses, so
			// btClazz must declare setPin itself; otherwise the NoSuchMethodException is caught
			// below. The PIN is passed as the String's bytes in the platform default charset, so
			// "1234" becomes four bytes.
			Method removeBondMethod = btClazz.getDeclaredMethod("setPin",
					new Class[] { byte[].class });
			Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice,
					new Object[] { str.getBytes() });
			BluetoothLog.e(TAG, "setPin returnValue=" + returnValue);
		} catch (SecurityException e) {
			BluetoothLog.e(TAG, "setPin--SecurityException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			BluetoothLog.e(TAG, "setPin--IllegalArgumentException");
			e.printStackTrace();
		} catch (Exception e) {
			BluetoothLog.e(TAG, "setPin--Exception");
			e.printStackTrace();
		}
		// The result is true whether or not the call succeeded; the invoked method's own return
		// value is only logged.
		return true;
	}

	static public boolean setPasskey(Class<? extends BluetoothDevice> btClazz, BluetoothDevice btDevice,
			String str) throws Exception {
		try {
			// The passkey is parsed from the string, so "123456" becomes the int 123456. A
			// non-numeric string throws NumberFormatException, which the generic Exception handler
			// below logs.
			Method removeBondMethod = btClazz.getDeclaredMethod("setPasskey",
					new Class[] { Integer.TYPE });
			Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice,
					new Integer(str));
			BluetoothLog
					.e(TAG, "setPasskey returnValue=" + returnValue);
		} catch (SecurityException e) {
			BluetoothLog.e(TAG, "setPasskey--SecurityException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			BluetoothLog.e(TAG, "setPasskey--IllegalArgumentException");
			e.printStackTrace();
		} catch (Exception e) {
			BluetoothLog.e(TAG, "setPasskey--Exception");
			e.printStackTrace();
		}
		return true;
	}

	static public boolean setPairingConfirmation(Class<? extends BluetoothDevice> btClazz,
			BluetoothDevice btDevice, boolean confirm) throws Exception {
		try {
			// The confirm flag is boxed so invoke can hand it to the primitive boolean parameter.
			Method removeBondMethod = btClazz.getDeclaredMethod(
					"setPairingConfirmation",
					new Class[] { boolean.class });
			Boolean returnValue = (Boolean) removeBondMethod.invoke(
					btDevice, new Boolean(confirm));
			BluetoothLog.e(TAG, "setPairingConfirmation="
					+ returnValue);
		} catch (SecurityException e) {
			BluetoothLog
					.e(TAG, "setPairingConfirmation--SecurityException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			BluetoothLog
					.e(TAG,
							"setPairingConfirmation--IllegalArgumentException");
			e.printStackTrace();
		} catch (Exception e) {
			BluetoothLog.e(TAG, "setPairingConfirmation--Exception");
			e.printStackTrace();
		}
		return true;
	}

	static public boolean
			setRemoteOutOfBandData(Class<? extends BluetoothDevice> btClazz, BluetoothDevice btDevice,
					String str) throws Exception {
		try {
			// Looked up and invoked with an empty parameter list, so only an overload that takes
			// no arguments matches.
			Method removeBondMethod = btClazz.getDeclaredMethod(
					"setRemoteOutOfBandData",
					new Class[] {});
			Boolean returnValue = (Boolean) removeBondMethod.invoke(
					btDevice, new Object[] {});
			BluetoothLog.e(TAG, "setRemoteOutOfBandData+"
					+ returnValue);
		} catch (SecurityException e) {
			BluetoothLog.e(TAG,
					"setRemoteOutOfBandData--SecurityException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			BluetoothLog.e(TAG,
					"setRemoteOutOfBandData--IllegalArgumentException");
			e.printStackTrace();
		} catch (Exception e) {
			BluetoothLog.e(TAG, "setRemoteOutOfBandData--Exception");
			e.printStackTrace();
		}
		return true;
	}

	static public boolean cancelPairingUserInput(Class<?> btClazz,
			BluetoothDevice btDevice) throws Exception {
		// Unlike the setPin family, failures here propagate to the caller, and the invoked
		// method's own boolean result is returned.
		Method createBondMethod = btClazz.getMethod("cancelPairingUserInput");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	static public boolean cancelBondProcess(Class<?> btClazz,
			BluetoothDevice btDevice)
			throws Exception {
		// Uses getMethod like createBond, so an inherited public declaration is also found.
		Method createBondMethod = btClazz.getMethod("cancelBondProcess");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	public static void printAllInform(Class<?> clsShow) {
		try {
			// 取得所有方法
			Method[] hideMethod = clsShow.getMethods();
			int i = 0;
			for (; i < hideMethod.length; i++) {
				BluetoothLog.e(TAG,
						"method name=" + hideMethod[i].getName() + ";and the i is:" + i);
			}
			// 取得所有常量
			Field[] allFields = clsShow.getFields();
			for (i = 0; i < allFields.length; i++) {
				BluetoothLog.e(TAG,
						"Field name=" + allFields[i].getName());
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static boolean pair(String strAddr, String strPsw) {
		boolean result = false;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		// Discovery is stopped first. The enable call below starts the adapter but returns without
		// waiting for it to be on.
		bluetoothAdapter.cancelDiscovery();

		if (!bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
		}

		// An invalid address is logged and false is returned before getRemoteDevice is
		// reached, since it would throw IllegalArgumentException.
		if (!BluetoothAdapter.checkBluetoothAddress(strAddr)) { // 检查蓝牙地址是否有效
			BluetoothLog.w(TAG, "devAdd un effient!");
			return false;
		}

		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(strAddr);

		// For an unbonded device the PIN is set both before and after createBond starts bonding.
		// Because setPin swallows its own errors, only an exception from createBond leaves result
		// false.
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			try {
				BluetoothLog.e(TAG, "NOT BOND_BONDED");
				ClsUtils.setPin(device.getClass(), device, strPsw); // 手机端需要设置配对的密码
				ClsUtils.createBond(device.getClass(), device);
				ClsUtils.setPin(device.getClass(), device, strPsw); // 手机端需要设置配对的密码
				result = true;
			} catch (Exception e) {

				BluetoothLog.w(TAG, "setPiN failed!");
				e.printStackTrace();
			}
		} else {
			BluetoothLog.e(TAG, "HAS BOND_BONDED");

			// A device that is already bonded still gets createBond, then setPin, then createBond
			// again. result again becomes true unless createBond throws.
			try {
				ClsUtils.createBond(device.getClass(), device);
				ClsUtils.setPin(device.getClass(), device, strPsw); // 手机端需要设置配对的密码
				ClsUtils.createBond(device.getClass(), device);
				result = true;
			} catch (Exception e) {
				BluetoothLog.w(TAG, "setPiN failed!");
				e.printStackTrace();
			}

		}

		// true means the calls were issued without createBond throwing, not that bonding finished:
		// the return value of createBond is ignored and the bond state is not read again.
		return result;
	}
	
	/**
	 * 通过反射创建非保护的SPP连接socket
	 * 
	 * @return 返回SPP连接socket
	 */
	static public BluetoothSocket createInsecureRfcommSocketToServiceRecord(
			Class<?> class1, BluetoothDevice device, UUID uuid)
			throws IOException, NoSuchMethodException, IllegalArgumentException,
			InvocationTargetException, IllegalAccessException {
		BluetoothLog.w(TAG, "ClsUtils--createInsecureRfcommSocketToServiceRecord...");
		BluetoothSocket returnValue = null;
		// Throws NoSuchMethodException if class1 has no public method of this name that takes a
		// single UUID. The socket returned by the invoked method is passed back as is.
		Method createRfcommSocket = class1.getMethod(
				"createInsecureRfcommSocketToServiceRecord",
				new Class[] { UUID.class });
		returnValue = (BluetoothSocket) createRfcommSocket.invoke(device, uuid);
		BluetoothLog.w(TAG,
				"ClsUtils--createInsecureRfcommSocketToServiceRecord returnValue:"
						+ returnValue);
		return returnValue;
	}

	/**
	 * 通过反射创建保护的SPP连接socket
	 * 
	 * @return 返回SPP连接socket
	 */
	static public BluetoothSocket createRfcommSocketToServiceRecord(
			Class<?> class1,
			BluetoothDevice device, UUID uuid) throws IOException,
			NoSuchMethodException, IllegalArgumentException,
			InvocationTargetException, IllegalAccessException {
		BluetoothLog.w(TAG, "ClsUtils--createRfcommSocketToServiceRecord...");
		BluetoothSocket returnValue = null;
		// Same as the insecure variant but resolves the secured method name.
		Method createRfcommSocket = class1.getMethod(
				"createRfcommSocketToServiceRecord", new Class[] { UUID.class });
		returnValue = (BluetoothSocket) createRfcommSocket.invoke(device, uuid);
		BluetoothLog.w(TAG,
				"ClsUtils--createRfcommSocketToServiceRecord returnValue:"
						+ returnValue);
		return returnValue;
	}

	/**
	 * 通过反射按指定端口创建非保护的连接socket
	 */
	static public BluetoothSocket createInsecureRfcommSocket(Class<?> class1,
			BluetoothDevice device, int port) throws IOException,
			NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		BluetoothLog.w(TAG, "ClsUtils--createInsecureRfcommSocket...");
		BluetoothSocket returnValue = null;
		// The port is autoboxed to Integer for invoke and unboxed again to match the int
		// parameter; no range check is made here.
		Method createRfcommSocket = class1.getMethod(
				"createInsecureRfcommSocket", new Class[] { int.class });
		returnValue = (BluetoothSocket) createRfcommSocket.invoke(device, port);
		BluetoothLog.w(TAG, "createInsecureRfcommSocket returnValue:"
				+ returnValue);
		return returnValue;
	}

	/**
	 * 通过反射按指定端口创建保护的连接socket
	 */
	static public BluetoothSocket createRfcommSocket(Class<?> class1,
			BluetoothDevice device, int port) throws IOException,
			NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		BluetoothLog.w(TAG, "ClsUtils--createRfcommSocket...");
		BluetoothSocket returnValue = null;
		// Same lookup as createInsecureRfcommSocket but for the secured per-port method.
		Method createRfcommSocket = class1.getMethod(
				"createRfcommSocket", new Class[] { int.class });
		returnValue = (BluetoothSocket) createRfcommSocket.invoke(device, port);
		BluetoothLog.w(TAG, "createRfcommSocket returnValue:"
				+ returnValue);
		return returnValue;
	}

	/**
	 * 通过反射设置蓝牙适配器的扫描模式及持续时间
	 */
	static public boolean setScanMode(Class<?> class1,
			BluetoothAdapter bluetoothAdapter, int scanMode, int duration)
			throws NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// Resolves the two-int overload. The duration is passed through unchanged, and the Boolean
		// result is unboxed on return.
		Method setScanModeMethod = class1.getMethod("setScanMode",
				new Class[] { int.class, int.class });
		Boolean returnValue = (Boolean) setScanModeMethod.invoke(
				bluetoothAdapter, scanMode, duration);
		BluetoothLog.e(TAG, "setScanModeMethod returnValue="
				+ returnValue);
		return returnValue;
	}

	/**
	 * 通过反射设置蓝牙适配器的扫描模式
	 */
	static public boolean setScanMode(Class<?> class1,
			BluetoothAdapter bluetoothAdapter, int scanMode)
			throws NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException,
			InvocationTargetException {
		// Resolves the single-int overload, which differs from the method above only by its
		// parameter list.
		Method setScanModeMethod = class1.getMethod("setScanMode",
				new Class[] { int.class });
		Boolean returnValue = (Boolean) setScanModeMethod.invoke(
				bluetoothAdapter, scanMode);
		BluetoothLog.e(TAG, "setScanModeMethod returnValue="
				+ returnValue);
		return returnValue;
	}

	/**
	 * 返回蓝牙适配器的扫描模式
	 */
	static public int getScanMode(Class<?> class1,
			BluetoothAdapter bluetoothAdapter) throws NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		Method setScanModeMethod = class1.getMethod("getScanMode",
				new Class[] {});
		// The Integer from invoke is unboxed by the int return type.
		Integer returnValue = (Integer) setScanModeMethod.invoke(
				bluetoothAdapter, new Object[] {});
		BluetoothLog.e(TAG, "getScanModeMethod returnValue="
				+ returnValue);
		return returnValue;
	}

}
