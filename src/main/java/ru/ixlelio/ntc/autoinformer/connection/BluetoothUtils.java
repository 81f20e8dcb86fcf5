/*
 * Unpairs each bonded Bluetooth device whose reported name contains "S-243". It uses the default
 * adapter and calls the device's removeBond method through reflection. The class holds only static
 * members and cannot be instantiated.
 */
package ru.ixlelio.ntc.autoinformer.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

@Deprecated
final class BluetoothUtils {

  private BluetoothUtils() {
  }

  public static void removeBond() {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    // A device without a Bluetooth adapter has nothing to unpair.
    if (bluetoothAdapter == null) {
      return;
    }

    Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

    for (BluetoothDevice bluetoothDevice : bondedDevices) {
      String bluetoothDeviceName = bluetoothDevice.getName();
      // Devices whose name cannot be read come back as null and are skipped.
      if (bluetoothDeviceName != null && bluetoothDeviceName.contains("S-243")) {
        try {
          // removeBond is not part of the public API, so it is called via reflection
          Method m = bluetoothDevice.getClass().getMethod("removeBond", (Class[]) null);
          m.invoke(bluetoothDevice, (Object[]) null);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
          // A failed reflective call is logged and the loop goes on to the next device.
          Log.e("ФЛУД", "", e);
        }
      }
    }
  }
}
