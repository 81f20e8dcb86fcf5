/*
 * Замена библиотеки UsbSerial (com.github.felHR85:UsbSerial), которой нет ни в одном доступном
 * реестре: своя реализация только того, что вызывает connection/Usb.kt.
 */
package com.felhr.usbserial;

/**
 * Последовательный порт поверх USB: параметры линии, чтение, запись.
 */
public interface UsbSerialInterface {

    int DATA_BITS_8 = 8;

    int STOP_BITS_1 = 1;

    int PARITY_NONE = 0;

    int FLOW_CONTROL_OFF = 0;

    boolean open();

    void write(byte[] buffer);

    int read(UsbReadCallback callback);

    void close();

    void setBaudRate(int baudRate);

    void setDataBits(int dataBits);

    void setStopBits(int stopBits);

    void setParity(int parity);

    void setFlowControl(int flowControl);

    /**
     * Получает каждую принятую порцию данных.
     */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
