/*
 * Finds a USB device by vendor and product id, asks the user for access, and polls it on a
 * background thread, passing each buffer read from endpoint 0 of interface 0 to a callback.
 * OpenDevice looks the device up and registers a receiver for permission, attach and detach
 * broadcasts; StartReadingThread then runs a loop that opens a fresh connection on every pass,
 * waiting and retrying while the device is missing or access is refused. WriteData sends bytes on
 * endpoint 1 of the same interface through its own short-lived connection. The reader pass and
 * WriteData both lock _locker, so a read and a write never overlap.
 */
package com.pelrovio.admin_rest;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class HidBridge
{
  /**
   * Action of the permission PendingIntent; the receiver matches broadcasts against it.
   */
  private final static String ACTION_USB_PERMISSION = "com.example.company.app.testhid.USB_PERMISSION";

  private Context _context = null;
  /**
   * Monitor held by each reader pass and by WriteData.
   */
  private Object _locker = new Object();
  private Thread _readingThread = null;
  private DataReceivedCallbackInterface   _callback = null;

  private int _vendorId;
  private int _productId;

  /**
   * Set by StopReadingThread and read by the reader thread at the start and end of each pass,
   * hence volatile.
   */
  volatile boolean _requestExit = false;
  private UsbManager _usbManager;
  private UsbDevice _usbDevice;
  /**
   * Key used to check that the device is still in the manager's device list.
   */
  private String _deviceName;


  /**
   * This constructor takes the product id of the first attached device with the vendor id (see
   * getProductId), so OpenDevice then finds that device.
   */
  public HidBridge(Context context, DataReceivedCallbackInterface callback, int vendorId)
  {
    _context = context;
    _callback = callback;
    _vendorId = vendorId;
    // Becomes -1 when no attached device has the vendor id, and OpenDevice then finds nothing.
    _productId = getProductId();
  }

  public HidBridge(Context context, DataReceivedCallbackInterface callback, int vendorId, int productId)
  {
    _context  = context;
    _callback = callback;
    _productId = productId;
    _vendorId = vendorId;
  }
  /**
   * Unregistering a receiver that was never registered throws, for example when OpenDevice never
   * found the device; that exception is swallowed here.
   */
  public void release(){
    if(_context!=null) {
      try {
        _context.unregisterReceiver(mUsbReceiver);
      } catch (Exception drop) {}
    }
    StopReadingThread();
  }

  /**
   * Also assigns _usbManager and clears _usbDevice. The device list is a HashMap, so with several
   * devices of this vendor, which one counts as first is not defined.
   */
  public int getProductId() {
    _usbManager = (UsbManager) _context.getSystemService(Context.USB_SERVICE);
    HashMap<String, UsbDevice> deviceList = _usbManager.getDeviceList();
    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
    _usbDevice = null;

    while (deviceIterator.hasNext()) {
      UsbDevice usbDevice = deviceIterator.next();
      if (usbDevice.getVendorId() == _vendorId) {
        return usbDevice.getProductId();
      }
    }
    return -1;
  }

  public boolean OpenDevice()
  {
    _usbManager = (UsbManager) _context.getSystemService(Context.USB_SERVICE);

    HashMap<String, UsbDevice> deviceList = _usbManager.getDeviceList();
    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
    _usbDevice = null;

    // Scans every device; if several match, the last one seen is kept.
    while (deviceIterator.hasNext()) {
      UsbDevice usbDevice = deviceIterator.next();
      if (usbDevice.getProductId() == _productId &&
          usbDevice.getVendorId() == _vendorId) {
        _usbDevice = usbDevice;
        _deviceName = usbDevice.getDeviceName();
      }
    }

    if(_usbDevice == null){
      Log("Cannot find the device. Did you forgot to plug it in?");
      Log(String.format("\t I search for VendorId: %s and ProductId: %s", _vendorId, _productId));
      return false;
    }

    PendingIntent permissionIntent = PendingIntent.getBroadcast(_context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    _context.registerReceiver(mUsbReceiver, filter);
    // Returns true once the request is sent; the user may still refuse, which the reader sees as
    // openDevice returning null or throwing.
    _usbManager.requestPermission(_usbDevice, permissionIntent);

    Log("Found the device");
    return true;
  }

  public void CloseTheDevice()
  {
    // Only stops the reader thread.
    StopReadingThread();
  }

  public void StartReadingThread()
  {

    // Only one reader thread at a time; a second call merely logs.
    if(_readingThread == null)
    {
      _requestExit = false;
      _readingThread = new Thread(readerReceiver, "HidBridge");
      _readingThread.start();
    }else
    {
      Log("Reading thread already started");
    }

  }

  /**
   * Connection of the current reader pass, shared with StopReadingThread, which closes it from the
   * calling thread.
   */
  UsbDeviceConnection readConnection = null;

  public void StopReadingThread(){
    if (_readingThread != null)
    {
      if(readConnection!=null){
          readConnection.close();
      }
      // interrupt cuts short a Sleep, whose catch returns, so the loop reaches the _requestExit
      // check sooner.
      _requestExit = true;
      _readingThread.interrupt();
      // Cleared so a later StartReadingThread can create a new thread.
      _readingThread = null;
    }else
    {
      Log("No reading thread to stop");
    }
  }

  private Runnable readerReceiver = new Runnable() {
    public void run() {
      boolean loggedReaderStart = false;
      UsbInterface intf = null;
      while (true) {
        synchronized (_locker) {
          try {
            if (_requestExit) { Log("ReaderReceiver thread exit request received"); break; }

            // After a detach the receiver clears _usbDevice, so this branch looks the device up
            // again every second.
            if (_usbDevice == null) {
              OpenDevice();
              Log("No device. Recheking in 1 sec...");
              Sleep(1000);
              continue;
            }

            intf = _usbDevice.getInterface(0);
            UsbEndpoint endPoint = intf.getEndpoint(0);

            // The device object can outlive its unplugging, so presence is checked by name, with
            // one fresh lookup before waiting.
            if(!_usbManager.getDeviceList().containsKey(_deviceName))
            {
              Log("Failed to connect to the device. Retrying to acquire it.");
              OpenDevice();

              if(!_usbManager.getDeviceList().containsKey(_deviceName))
              {
                Log("No device. Recheking in 1 sec...");
                Sleep(1000);
                continue;
              }
            }

            try
            {
              // A connection is opened and closed every pass; claimInterface with force true
              // detaches a kernel driver holding the interface.
              readConnection = _usbManager.openDevice(_usbDevice);

              if(readConnection == null){
                Log("Cannot start reader because the user didn't gave me permissions or the device is not present. Retrying in 2 sec...");
                Sleep(2000);
                continue;
              }else{
                readConnection.claimInterface(intf, true);
              }

            }catch(SecurityException securityException)
            {
              Log("Cannot start reader because the user didn't gave me permissions. Retrying in 2 sec...");
              Sleep(2000);
              continue;
            }

            if(loggedReaderStart == false)
            {
              Log("!!! Reader was started !!!");
              loggedReaderStart = true;
            }

            // Up to 1024 bytes per read with a 5000 ms timeout; the lock is held throughout, so
            // WriteData may wait about 5 s.
            final int numberMessagesToRead = 1024;
            byte[] message = new byte[numberMessagesToRead];
            int inMax = numberMessagesToRead;
            int inLength = readConnection.bulkTransfer(endPoint, message, inMax, 5000);

            // bulkTransfer returns the byte count or a negative value on error; the callback
            // receives the whole 1024-byte array, so for inLength 8 the bytes from index 8 on are
            // still zero.
            if (inLength >= 0)
            {
              if(_callback != null)
                _callback.dataReceivedCallback(message);

              Log(String.format("Message received of lengths %s", inLength));
            }

            readConnection.releaseInterface(intf);
            readConnection.close();

            if (_requestExit) { Log("ReaderReceiver thread exit request received"); break; }

          }
          catch(NullPointerException e)
          {
            // A null device, manager or endpoint ends up here; the loop carries on after the 10 ms
            // pause.
            Log("Error happened while reading. No device or the connection is busy");
            Log.e("HidBridge", Log.getStackTraceString(e));

          }
          catch(ThreadDeath death)
          {
            // ThreadDeath releases the interface and closes the connection, then is rethrown so
            // the thread ends.
            if(readConnection != null){
              readConnection.releaseInterface(intf);
              readConnection.close();
            }
            throw death;
          }

        }
        // Pause outside the lock gives WriteData a chance to take it between passes.
        Sleep(10);
      }
    }
  };


  /**
   * Opens its own connection and writes the whole array to endpoint 1 with timeout 0, which waits
   * without limit. Returns false only when a NullPointerException is caught; a transfer result of
   * -1 is logged and still returns true.
   */
  public boolean WriteData(byte[] message)
  {
    try
    {
      synchronized (_locker) {
        UsbInterface intf = _usbDevice.getInterface(0);
        UsbEndpoint endPoint = intf.getEndpoint(1); // 0 for reading, 1 for writing
        UsbDeviceConnection connection = _usbManager.openDevice(_usbDevice);
        connection.claimInterface(intf, true);

        int inLength = connection.bulkTransfer(endPoint, message, message.length, 0);
        if(inLength!=-1) {
          String displayValue = composeString(message);
          Log(String.format("Written %s bytes to the dongle. Data written: %s", inLength, displayValue));
        }
        else
        {
          Log("Error happened while writing data. No ACK");
        }
        connection.releaseInterface(intf);
        connection.close();
      }
    }
    catch(NullPointerException e)
    {
      Log("Error happend while writing. Could not connect to the device or interface is busy?");
      Log.e("HidBridge", Log.getStackTraceString(e));

      return false;
    }

    return true;
  }

  /**
   * An interrupt is printed and the method returns early, so the pause can be shorter than asked.
   */
  private void Sleep(int miliseconds)
  {
    try {
      Thread.sleep(miliseconds);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  private void  Log(String s)
  {
    Log.i("HidBridge", s);
  }

  /**
   * Signed decimal values joined by spaces; bytes 0x01 and 0xFF give "1 -1 ".
   */
  private String composeString(byte[] data)
  {
    StringBuilder sb = new StringBuilder();
    for (byte b : data)
    {
      sb.append(b).append(" ");
    }
    return sb.toString();
  }

  private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Detach of the fixed vendor/product pair checked here, not _vendorId/_productId, clears the
      // device and stops the reader.
      if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
      {
        UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if(usbDevice!=null)
        {
          int          device_vid = usbDevice.getVendorId();
          int device_pid = usbDevice.getProductId();

          if(device_vid == 0xACD && device_pid == 0x500)
          {
            _usbDevice = null;
            CloseTheDevice();

          }
        }
      }
      else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
      {
        UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if(usbDevice!=null)
        {
          int device_vid = usbDevice.getVendorId();
          int device_pid = usbDevice.getProductId();

          if(device_vid == 0xACD && device_pid == 0x500)
          {
            // Attach of that pair looks the device up and starts the reader; if one is already
            // running StartReadingThread only logs.
            OpenDevice();
            StartReadingThread();
          }
        }
      }

      // A denial is only logged; a grant needs no action, since the reader retries openDevice
      // every 2 s.
      if (ACTION_USB_PERMISSION.equals(action)) {
        synchronized (this) {
          UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

          if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false)) {
            Log.d("TAG", "permission denied for the device " + device);
          }
        }
      }
    }
  };
}
