/*
 * Wraps the platform Bluetooth adapter as a Connectable. It searches for classic devices whose
 * names match this install's IMEI suffix, opens an RFCOMM socket to a chosen device and moves
 * bytes both ways. Broadcasts caught by the receiver registered in init go to private and
 * protected hooks. Subclasses override the open hooks to react to the adapter turning on or off
 * and to search results, while connection open, close, error and incoming data reach the
 * ConnectionEventListener. open and send run on IO coroutines and share bluetoothSocket, and
 * cleanUp releases the receiver, discovery, socket and reader at the end.
 */
package ru.ixlelio.ntc.autoinformer.connection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Parcelable
import android.util.Log
import com.blankj.utilcode.util.LogUtils
import java.io.IOException
import java.util.ArrayList
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.ixlelio.ntc.autoinformer.file_storage.AppConfigStorage

@Deprecated("Устаревшая и велосипедная реализация")
open class BluetoothDeprecated(private val context: Context, internal val connectionEventListener: ConnectionEventListener) : Connectable {
    /**
     * Null on hardware without Bluetooth, so every method checks it before use and isSupported
     * simply reports it.
     */
    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Filled by onBluetoothDeviceFound during discovery and cleared when startSearch begins a new
     * one, so it holds only the latest search's matches, with no duplicates.
     */
    protected val foundBluetoothDevices: MutableList<BluetoothDevice> = ArrayList()

    /**
     * Assigned by open before connecting; send and close do nothing while it is null.
     */
    internal var bluetoothSocket: BluetoothSocket? = null
    /**
     * The reader loop started after a successful connect; cleanUp cancels it.
     */
    internal var dataReceiver: Job? = null

    private val bluetoothActionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) {
                return
            }
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra reads as ERROR, and transitional states such as turning on
                    // fall through with no hook.
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        BluetoothAdapter.STATE_ON -> onBluetoothEnabled()
                        BluetoothAdapter.STATE_OFF -> onBluetoothDisabled()
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> onBluetoothDeviceSearchStarted()
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    onBluetoothDeviceSearchStopped()
                }
                BluetoothDevice.ACTION_FOUND -> {
                    // The extra may be absent; onBluetoothDeviceFound ignores null.
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    onBluetoothDeviceFound(device)
                }
                // onOpened and onClosed come from these ACL broadcasts for any device, not from
                // the connect call in open.
                BluetoothDevice.ACTION_ACL_CONNECTED -> onBluetoothDeviceConnectionOpened()
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> onBluetoothDeviceConnectionClosed()
                else -> {
                }
            }
        }
    }

    /**
     * Registration depends on an adapter existing, and cleanUp checks the same condition before
     * unregistering.
     */
    init {
        if (isSupported()) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND)
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            context.registerReceiver(bluetoothActionReceiver, intentFilter)
        }
    }

    fun isSupported(): Boolean {
        return bluetoothAdapter != null
    }

    fun isDisabled(): Boolean {
        // A missing adapter counts as disabled, so this returns true on hardware without
        // Bluetooth.
        return bluetoothAdapter == null || !bluetoothAdapter.isEnabled
    }

    fun enable() {
        // The result of enable is not checked; onBluetoothEnabled runs later when the STATE_ON
        // broadcast arrives.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
            bluetoothAdapter.enable()
        }
    }

    fun startSearch() {
        if (bluetoothAdapter != null && !bluetoothAdapter.isDiscovering) {
            // A call during an ongoing discovery changes nothing, so results already being
            // collected are kept.
            foundBluetoothDevices.clear()

            BluetoothUtils.removeBond()

            bluetoothAdapter.startDiscovery()
        }
    }

    fun stopSearch() {
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering) {
            bluetoothAdapter.cancelDiscovery()
        }
    }

    /**
     * The parcelable must be a BluetoothDevice; a wrong type makes the cast throw inside the
     * coroutine, not in the caller. The blocking connect runs on the IO dispatcher.
     */
    override fun open(parcelable: Parcelable) {
        GlobalScope.launch(Dispatchers.IO) {
            val device = parcelable as BluetoothDevice
            try {
                // If socket creation throws, the outer catch reports the error; there is no socket
                // to close.
                bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid)
                bluetoothSocket?.let {
                    try {
                        it.connect()
                        // Reads the socket stream until it ends or fails, and hands every non-empty
                        // chunk to the listener as it arrives
                        dataReceiver = GlobalScope.launch(Dispatchers.IO) {
                            val buffer = ByteArray(1024)
                            while (true) {
                                try {
                                    // Blocks until bytes arrive; -1 means the stream ended, and
                                    // either that or an IOException stops the loop.
                                    val size = it.inputStream.read(buffer)
                                    if (size == -1) {
                                        break
                                    }
                                    if (size != 0) {
                                        // The buffer is reused on every read, so only the filled
                                        // part is copied: a 10-byte read yields a 10-byte array,
                                        // not 1024.
                                        connectionEventListener.onData(buffer.copyOf(size))
                                    }
                                } catch (e: IOException) {
                                    Log.e("ФЛУД", "", e)
                                    break
                                }
                            }
                        }
                    } catch (e: IOException) {
                        Log.e("ФЛУД", "", e)
                        // On connect failure the error is reported first, then the unconnected
                        // socket is closed.
                        onBluetoothDeviceConnectionError()
                        close()
                    }
                }
            } catch (e: IOException) {
                Log.e("ФЛУД", "", e)
                onBluetoothDeviceConnectionError()
            }
        }
    }

    /**
     * Failures while closing are logged and swallowed, so callers never see an exception here.
     */
    override fun close() {
        bluetoothSocket?.let {
            try {
                it.close()
            } catch (e: IOException) {
                Log.e("ФЛУД", "", e)
            }
        }
    }

    override fun send(data: ByteArray) {
        // Each call writes on its own IO coroutine so the caller never blocks; data is dropped if
        // no socket has been created yet.
        GlobalScope.launch(Dispatchers.IO) {
            bluetoothSocket?.let {
                try {
                    it.outputStream.write(data)
                } catch (e: IOException) {
                    Log.e("ФЛУД", "", e)
                }
            }
        }
    }

    /**
     * Stops broadcast hooks first, then discovery, the socket and the reader; because
     * unregisterReceiver throws for an unregistered receiver, this is meant to run once.
     */
    override fun cleanUp() {
        // Only a receiver that init registered is unregistered.
        if (isSupported()) {
            context.unregisterReceiver(bluetoothActionReceiver)
        }
        stopSearch()
        close()
        dataReceiver?.cancel()
    }

    protected open fun onBluetoothDisabled() {}
    protected open fun onBluetoothEnabled() {}
    private fun onBluetoothDeviceSearchStarted() {}
    protected open fun onBluetoothDeviceListNotFound() {}
    protected open fun onBluetoothDeviceListFound() {}

    /**
     * Picks the hook by whether this search collected any matching device.
     */
    private fun onBluetoothDeviceSearchStopped() {
        if (foundBluetoothDevices.isNotEmpty()) {
            onBluetoothDeviceListFound()
        } else {
            onBluetoothDeviceListNotFound()
        }
    }

    private fun onBluetoothDeviceFound(bluetoothDevice: BluetoothDevice?) {
        bluetoothDevice?.let {
            // Devices reporting LE-only are skipped; classic and dual-mode devices pass.
            if (bluetoothDevice.type != BluetoothDevice.DEVICE_TYPE_LE) {
                val deviceName = bluetoothDevice.name
                val deviceAddress = bluetoothDevice.address
                LogUtils.d("Bluetooth device name: $deviceName")
                LogUtils.d("Bluetooth device address: $deviceAddress")
                // Devices without a known name or address are ignored, since the name is needed
                // for matching.
                if (null == deviceName || null == deviceAddress) {
                    return
                }
                // Only devices whose name contains the last six IMEI digits are collected
                if (deviceName.contains(AppConfigStorage.get(context).last6ImeiDegits) && !foundBluetoothDevices.contains(bluetoothDevice)) {
                    foundBluetoothDevices.add(bluetoothDevice)
                }
            }
        }
    }

    private fun onBluetoothDeviceConnectionOpened() {
        LogUtils.i("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", "Bluetooth соединение открыто")
        connectionEventListener.onOpened()
    }

    protected open fun onBluetoothDeviceConnectionClosed() {
        LogUtils.w("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", "Bluetooth соединение закрыто")
        connectionEventListener.onClosed()
    }

    protected open fun onBluetoothDeviceConnectionError() {
        LogUtils.e("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", "Ошибка соединения по Bluetooth")
        connectionEventListener.onError()
    }

    companion object {
        /**
         * Service record UUID that open passes to createRfcommSocketToServiceRecord; the remote
         * device must offer this service.
         */
        internal val uuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
