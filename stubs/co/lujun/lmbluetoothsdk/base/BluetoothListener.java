/*
 * Замена Bluetooth SDK co.lujun:lmbluetoothsdk, которого нет ни в одном доступном реестре:
 * своя реализация только того, что вызывает connection/Bluetooth.kt.
 */
package co.lujun.lmbluetoothsdk.base;

import android.bluetooth.BluetoothDevice;

/**
 * События адаптера, поиска и соединения, которые передаёт BluetoothController.
 */
public interface BluetoothListener {

    void onActionStateChanged(int preState, int state);

    void onActionDiscoveryStateChanged(String discoveryState);

    void onActionScanModeChanged(int preScanMode, int scanMode);

    void onActionDeviceFound(BluetoothDevice device, short rssi);

    /**
     * 1 - ошибка или потеря соединения, 2 - идёт подключение, 3 - соединение открыто,
     * 4 - соединение закрыто вызовом disconnect().
     */
    void onBluetoothServiceStateChanged(int state);

    void onReadData(BluetoothDevice device, byte[] data);
}
