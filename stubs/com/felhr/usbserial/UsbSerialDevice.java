/*
 * Замена библиотеки UsbSerial (com.github.felHR85:UsbSerial), которой нет ни в одном доступном
 * реестре: своя реализация только того, что вызывает connection/Usb.kt, для устройств класса
 * CDC ACM поверх UsbDeviceConnection Android.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Порт на интерфейсе с парой bulk-точек (IN и OUT). Параметры линии уходят устройству запросом
 * SET_LINE_CODING, чтение идёт в отдельном потоке.
 */
public class UsbSerialDevice implements UsbSerialInterface {

    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int TIMEOUT_MS = 1000;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;

    private int baudRate = 9600;
    private int dataBits = DATA_BITS_8;
    private int stopBits = STOP_BITS_1;
    private int parity = PARITY_NONE;

    private volatile boolean open;
    private volatile UsbRequest request;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface,
                            UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }

    /**
     * null, если нет устройства или соединения либо ни на одном интерфейсе нет пары bulk-точек.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) {
            return null;
        }
        // UsbSerial picks a chip driver by vendor and product id and accepts other devices only
        // with a CDC interface. This stub takes the first interface of any device that has bulk IN
        // and OUT endpoints and drives it as CDC.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                return new UsbSerialDevice(connection, usbInterface, in, out);
            }
        }
        return null;
    }

    @Override
    public boolean open() {
        if (!connection.claimInterface(usbInterface, true)) {
            return false;
        }
        open = true;
        setLineCoding();
        return true;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public void write(byte[] buffer) {
        if (open) {
            // UsbSerial queues writes for its own writer thread, while here each write is a
            // blocking bulkTransfer with a one-second timeout.
            connection.bulkTransfer(outEndpoint, buffer, buffer.length, TIMEOUT_MS);
        }
    }

    /**
     * Запросы чтения заказывают по одному байту: Robolectric, хозяин приложения здесь,
     * завершает запрос, только когда пришли все заказанные байты.
     */
    @Override
    public int read(final UsbReadCallback callback) {
        final UsbRequest usbRequest = new UsbRequest();
        if (!usbRequest.initialize(connection, inEndpoint)) {
            return -1;
        }
        request = usbRequest;
        Thread reader = new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(1);
            while (open && request == usbRequest) {
                buffer.clear();
                if (!usbRequest.queue(buffer, buffer.capacity())) {
                    break;
                }
                if (connection.requestWait() == usbRequest && buffer.position() > 0) {
                    callback.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
                }
            }
        }, "UsbSerialDevice");
        reader.setDaemon(true);
        reader.start();
        return 0;
    }

    @Override
    public void close() {
        open = false;
        UsbRequest usbRequest = request;
        request = null;
        if (usbRequest != null) {
            usbRequest.close();
        }
        connection.releaseInterface(usbInterface);
        connection.close();
    }

    @Override
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    @Override
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    @Override
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    @Override
    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    /**
     * У CDC ACM нет аппаратного управления потоком, выключать нечего.
     */
    @Override
    public void setFlowControl(int flowControl) {
    }

    // Скорость (4 байта, little-endian), стоповые биты (0 - 1, 1 - 1.5, 2 - 2), чётность, биты данных
    private void setLineCoding() {
        if (!open) {
            return;
        }
        int stop = stopBits == STOP_BITS_1 ? 0 : 2;
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stop, (byte) parity, (byte) dataBits
        };
        connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                usbInterface.getId(), lineCoding, lineCoding.length, TIMEOUT_MS);
    }
}
