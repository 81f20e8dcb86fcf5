/*
 * Wraps an Android USB serial device behind the Connectable interface, passing received bytes and
 * connection state to a ConnectionEventListener. The constructor registers a broadcast receiver
 * for attach, detach and permission intents, which hands off to overridable hooks that are empty
 * here. Subclasses therefore decide when to request permission and call open. open builds and
 * configures the serial port on the IO dispatcher, and send and close act on whatever device the
 * last open stored. cleanUp must be called to unregister the receiver and close the port.
 */
package ru.ixlelio.ntc.autoinformer.connection

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Parcelable

import com.felhr.usbserial.UsbSerialDevice
import com.felhr.usbserial.UsbSerialInterface

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class Usb (private val context: Context, private val connectionEventListener: ConnectionEventListener) : Connectable {
    companion object {
        private const val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"
    }

    /**
     * These are protected so subclasses can request permission, and the result comes back as an
     * ACTION_USB_PERMISSION broadcast handled by the receiver below.
     */
    protected val usbManager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    protected val pendingIntent: PendingIntent =
        PendingIntent.getBroadcast(context, 0, Intent(ACTION_USB_PERMISSION), 0)
    /**
     * This is null until open creates a device; it is assigned inside the IO coroutine but read by
     * send and close on the caller's thread.
     */
    private var usbSerialDevice: UsbSerialDevice? = null

    private val usbActionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Attach and permission intents carry the device in EXTRA_DEVICE, and the hook is
            // skipped when it is absent; detach calls its hook without a device.
            when (intent?.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED  -> {
                    (intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) as UsbDevice?) ?.run {
                        onUsbDeviceAttached(this)
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED  -> {
                    onUsbDeviceDetached()
                }
                ACTION_USB_PERMISSION -> {
                    (intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) as UsbDevice?) ?.run {
                        onUsbPermission(this)
                    }
                }
            }
        }
    }

    init {
        val filter = IntentFilter()
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        filter.addAction(ACTION_USB_PERMISSION)
        // Registration happens in the constructor, so every instance receives these broadcasts
        // until cleanUp.
        context.registerReceiver(usbActionReceiver, filter)
    }

    override fun open(parcelable: Parcelable) {
        // open returns before the port is ready, and the listener learns the outcome only through
        // onOpened or onError.
        GlobalScope.launch(Dispatchers.IO) {
            usbSerialDevice = UsbSerialDevice.createUsbSerialDevice(
                parcelable as UsbDevice?,
                usbManager.openDevice(parcelable as UsbDevice?)
            )
            // A null device from createUsbSerialDevice is reported as onError, not thrown.
            if(usbSerialDevice == null) {
                connectionEventListener.onError()
            } else {
                usbSerialDevice?.run {
                    if(this.open()) {
                        // Port settings are 9600 baud, 8 data bits, 1 stop bit, no parity and no
                        // flow control; the read callback is attached before onOpened is
                        // signalled.
                        this.setBaudRate(9600)
                        this.setDataBits(UsbSerialInterface.DATA_BITS_8)
                        this.setStopBits(UsbSerialInterface.STOP_BITS_1)
                        this.setParity(UsbSerialInterface.PARITY_NONE)
                        this.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF)
                        this.read(usbReadCallback)
                        connectionEventListener.onOpened()
                    } else {
                        connectionEventListener.onError()
                    }
                }
            }
        }
    }

    override fun close() {
        usbSerialDevice?.run {
            // onClosed is reported only when the port was open at the time of the call.
            if(this.isOpen) {
                this.close()
                connectionEventListener.onClosed()
            }
        }
    }

    override fun send(data: ByteArray) {
        usbSerialDevice?.run {
            // With no device stored yet, send does nothing.
            write(data)
        }
    }

    override fun cleanUp() {
        // The receiver is unregistered before closing, so no later attach or permission broadcast
        // can reopen the port.
        context.unregisterReceiver(usbActionReceiver)
        close()
    }

    /**
     * These hooks are empty here; subclasses override them to react to attach, detach and
     * permission broadcasts.
     */
    protected open fun onUsbDeviceAttached(usbDevice: UsbDevice) {

    }

    protected open fun onUsbDeviceDetached() {

    }

    protected open fun onUsbPermission(usbDevice: UsbDevice) {

    }

    protected fun availableUsbDevices(): List<UsbDevice> {
        val devices: ArrayList<UsbDevice> = arrayListOf()
        // Copies the values of the manager's device map into a new list, in the map's iteration
        // order.
        usbManager.deviceList.values.forEach { usbDevice ->
            devices.add(usbDevice)
        }
        return devices
    }

    private val usbReadCallback = UsbSerialInterface.UsbReadCallback { bytes ->
        if (bytes != null && bytes.isNotEmpty()) {
            connectionEventListener.onData(bytes)
        }
    }
}
