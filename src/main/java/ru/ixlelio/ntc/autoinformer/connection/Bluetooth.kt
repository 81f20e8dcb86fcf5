package ru.ixlelio.ntc.autoinformer.connection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Parcelable
import co.lujun.lmbluetoothsdk.BluetoothController
import co.lujun.lmbluetoothsdk.base.BluetoothListener
import com.blankj.utilcode.util.LogUtils
import java.util.UUID
import ru.ixlelio.ntc.autoinformer.file_storage.AppConfigStorage

/**
 * Wraps the BluetoothController instance. Opened, closed, error and data events go to
 * connectionEventListener, while reactions to adapter state and search results are left to
 * subclasses.
 */
open class Bluetooth(
    private val context: Context,
    private val connectionEventListener: ConnectionEventListener
) : Connectable {

    // Контроллер связи через Bluetooth
    private val bluetoothController: BluetoothController = BluetoothController.getInstance()
    // Список найденных устройств (информация об устройствах)
    protected val foundBluetoothDevices: MutableList<BluetoothDevice> = mutableListOf()
    // Последнее состояние Bluetooth-соединения
    private var lastState: Int = 5
    // Признак того, что ресурсы Bluetooth-соединения освобождены
    protected var cleanedUp: Boolean = false

    init {
        // Подключаем контроллер и конфигурируем
        bluetoothController.build(context)
        // The SPP UUID identifies the serial-port service used for the link, so the remote side
        // must offer that service.
        bluetoothController.setAppUuid(UUID.fromString(PROFILE_SPP))

        // Добавляем обработчики событий от контроллера Bluetooth-соединения
        bluetoothController.setBluetoothListener(object : BluetoothListener {
            override fun onActionStateChanged(preState: Int, state: Int) {
                // Включенность или отключенность адаптера Bluetooth
                when (state) {
                    BluetoothAdapter.STATE_ON -> onBluetoothEnabled()
                    BluetoothAdapter.STATE_OFF -> onBluetoothDisabled()
                }
            }

            override fun onActionDiscoveryStateChanged(discoveryState: String?) {
                // Может использоваться, чтобы отобразить список найденных устройств
                when (discoveryState) {
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                        LogUtils.d("Поиск устройств начат")
                        // Начался поиск устройств между которыми будет устанавливаться Bluetooth-соединение
                        onBluetoothDeviceSearchStarted()
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        // Завершился поиск устройств между которыми будет устанавливаться Bluetooth-соединение
                        when (bluetoothController.connectionState) {
                            // With the controller's connection state at 1 or 2, the end of a
                            // search is ignored and neither list callback fires.
                            1, 2 -> {
                                /* Здесь можно что-то делать, пока происходит соединение. */
                            }
                            else -> {
                                LogUtils.d("Поиск устройств закончен. Найденные устройства: $foundBluetoothDevices")
                                onBluetoothDeviceSearchStopped()
                            }
                        }
                    }
                }
            }

            override fun onActionScanModeChanged(preScanMode: Int, scanMode: Int) {
                // NOP
            }

            override fun onActionDeviceFound(device: BluetoothDevice, rssi: Short) {
                // Найдено Bluetooth-устройство
                onBluetoothDeviceFound(device)
            }

            override fun onBluetoothServiceStateChanged(state: Int) {
                // Изменилось состояние Bluetooth-соединения
                when (state) {
                    // An error state seen several times in a row is reported only once. It is
                    // reported again after any other state, because lastState is overwritten
                    // below.
                    1 -> if (lastState != 1) {
                        // Ошибка соединения сообщается один раз подряд
                        onBluetoothDeviceConnectionError()
                    }
                    2 -> {
                        // Идет подключение к устройству
                        LogUtils.d("Идет подключение к устройству")
                    }
                    3 -> {
                        // Соединение с устройством открыто
                        LogUtils.d("Соединение с устройством открыто")
                        onBluetoothDeviceConnectionOpened()
                    }
                    4 -> {
                        // Соединение с устройством закрыто
                        LogUtils.w("Соединение с устройством закрыто")
                        onBluetoothDeviceConnectionClosed()
                    }
                }
                lastState = state
            }

            override fun onReadData(device: BluetoothDevice, data: ByteArray?) {
                // Получил данные от Bluetooth-устройства
                // Кидаем обработчикам полученные данные

                if (data != null && data.isNotEmpty()) {
                    connectionEventListener.onData(data)
                }
            }
        })
    }

    /**
     * Открыть Bluetooth-соединение
     */
    override fun open(parcelable: Parcelable) {
        // Throws ClassCastException if anything other than a BluetoothDevice is passed.
        val device = parcelable as BluetoothDevice
        LogUtils.d("Будет произведена попытка подключения к ${device.name}")
        // Подключаемся к устройству
        bluetoothController.connect(device.address)
    }

    /**
     * Закрыть Bluetooth-соединение
     */
    override fun close() {
        bluetoothController.disconnect()
    }

    /**
     * Отправить данные через Bluetooth-соединение
     */
    override fun send(data: ByteArray) {
        bluetoothController.write(data)
    }

    /**
     * Освободить все ресурсы используемые Bluetooth
     */
    override fun cleanUp() {
        LogUtils.d("Сворачиваем подключение по Bluetooth")
        // Set before disconnecting so that a close event raised by the disconnect can be told
        // apart from an unexpected drop. Subclasses check it before searching again.
        cleanedUp = true
        bluetoothController.cancelScan()
        bluetoothController.disconnect()
        bluetoothController.release()
    }

    /**
     * Метод, который реагирует на то, что адаптер bluetooth в данный момент разрешён.
     */
    protected open fun onBluetoothEnabled() {

    }

    /**
     * Метод, который реагирует на то, что адаптер bluetooth в данный момент запрещён.
     */
    protected open fun onBluetoothDisabled() {

    }

    /**
     * Метод, который возвращает значение:
     * true - запрещён, false - разрешён.
     */
    fun isDisabled(): Boolean {
        return !bluetoothController.isEnabled
    }

    /**
     * Событие начала поиска доступных устройств.
     */
    private fun onBluetoothDeviceSearchStarted() {
    }

    /**
     * Найдено устройство из списка подключаемых.
     */
    protected open fun onBluetoothDeviceListFound() {

    }

    /**
     * Включение адаптера bluetooth.
     */
    fun enable() {
        bluetoothController.openBluetooth()
    }


    /**
     * Произведение поиска доступных устройств.
     */
    fun startSearch() {
        // Cleared so that devices from an earlier search are not reported or opened again.
        foundBluetoothDevices.clear()
        bluetoothController.startScan()
    }

    /**
     * Событие завершения поиска доступных устройств.
     */
    private fun onBluetoothDeviceSearchStopped() {
        // Only devices added since the last startSearch count here, because that call clears the
        // list.
        if (foundBluetoothDevices.isNotEmpty()) {
            onBluetoothDeviceListFound()
        } else {
            onBluetoothDeviceListNotFound()
        }
    }

    /**
     * Устройство не найдено.
     */
    protected open fun onBluetoothDeviceListNotFound() {

    }

    /**
     * Событие открытия соединения с устройством.
     */
    private fun onBluetoothDeviceConnectionOpened() {
        connectionEventListener.onOpened()
    }

    /**
     * Событие закрытия соединения c устройством
     */
    protected open fun onBluetoothDeviceConnectionClosed() {
        connectionEventListener.onClosed()
    }

    /**
     * Событие ошибки соединения с устройством
     */
    protected open fun onBluetoothDeviceConnectionError() {
        LogUtils.e("Ошибка соединения с устройством")
        connectionEventListener.onError()
    }

    /**
     * Событие нахождения устройства.
     * Если устройство не BLE и его имя содержит 6 последних цифр IMEI из настроек приложения,
     * оно добавляется в список найденных устройств, а поиск останавливается.
     */
    private fun onBluetoothDeviceFound(bluetoothDevice: BluetoothDevice?) {
        // Devices reported as LE-only are skipped, while classic and dual-mode ones pass.
        if (bluetoothDevice != null && bluetoothDevice.type != BluetoothDevice.DEVICE_TYPE_LE) {
            val deviceName = bluetoothDevice.name
            val deviceAddress = bluetoothDevice.address
            val deviceIdFromApplicationConfig = AppConfigStorage.get(context).last6ImeiDegits
            // Devices without a name or address cannot be matched and are ignored.
            if ((deviceName != null) && (deviceAddress != null)) {
                if (deviceName.contains(deviceIdFromApplicationConfig)) {
                    LogUtils.d(
                        "Имя найденного устройства: $deviceName",
                        "Адрес найденного устройства: $deviceAddress",
                        "ID устройства (последние 6 цифр IMEI) из настроек приложения: $deviceIdFromApplicationConfig"
                    )
                    // BluetoothDevice equality is by address, so a repeated report of the same
                    // device adds nothing and does not cancel the scan again.
                    if (!foundBluetoothDevices.contains(bluetoothDevice)) {
                        foundBluetoothDevices.add(bluetoothDevice)
                        // Stopping the scan ends discovery early. The finished event then reports
                        // the list, so the first matching device ends the search.
                        bluetoothController.cancelScan()
                    }
                }
            }
        }
    }

    companion object {
        // UUID профиля последовательного порта (SPP)
        private const val PROFILE_SPP = "00001101-0000-1000-8000-00805F9B34FB"
    }
}
