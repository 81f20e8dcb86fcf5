/*
 * Замена Bluetooth SDK co.lujun:lmbluetoothsdk, которого нет ни в одном доступном реестре:
 * своя реализация только того, что вызывает connection/Bluetooth.kt, поверх BluetoothAdapter
 * и RFCOMM-сокета Android.
 */
package co.lujun.lmbluetoothsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import co.lujun.lmbluetoothsdk.base.BluetoothListener;

/**
 * Один контроллер на приложение: слушает широковещательные события адаптера и держит одно
 * соединение по RFCOMM.
 */
public final class BluetoothController {

    public static final int STATE_NONE = 0;
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CLOSED = 4;

    private static final BluetoothController INSTANCE = new BluetoothController();

    private Context context;
    private BluetoothAdapter adapter;
    private volatile BluetoothListener listener;
    private UUID appUuid;
    private volatile BluetoothSocket socket;
    private volatile int connectionState = STATE_NONE;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothListener l = listener;
            String action = intent.getAction();
            if (l == null || action == null) {
                return;
            }
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    l.onActionStateChanged(
                            intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR),
                            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    l.onActionDiscoveryStateChanged(action);
                    break;
                case BluetoothAdapter.ACTION_SCAN_MODE_CHANGED:
                    l.onActionScanModeChanged(
                            intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.ERROR),
                            intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR));
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        l.onActionDeviceFound(device,
                                intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private BluetoothController() {
    }

    public static BluetoothController getInstance() {
        return INSTANCE;
    }

    /**
     * Начинает слушать события адаптера в этом контексте; прежние подписка и соединение снимаются.
     */
    public synchronized BluetoothController build(Context context) {
        release();
        this.context = context.getApplicationContext();
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.connectionState = STATE_NONE;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        this.context.registerReceiver(receiver, filter);
        return this;
    }

    public void setAppUuid(UUID uuid) {
        this.appUuid = uuid;
    }

    public void setBluetoothListener(BluetoothListener listener) {
        this.listener = listener;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean openBluetooth() {
        return adapter != null && adapter.enable();
    }

    public boolean startScan() {
        return adapter != null && adapter.startDiscovery();
    }

    public boolean cancelScan() {
        return adapter != null && adapter.cancelDiscovery();
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Подключается к устройству по адресу в отдельном потоке и читает из сокета, пока соединение
     * живо.
     */
    public void connect(final String address) {
        if (adapter == null) {
            return;
        }
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        Thread thread = new Thread(() -> run(device), "BluetoothController");
        thread.setDaemon(true);
        thread.start();
    }

    private void run(BluetoothDevice device) {
        setState(STATE_CONNECTING);
        BluetoothSocket s;
        try {
            s = device.createRfcommSocketToServiceRecord(appUuid);
            adapter.cancelDiscovery();
            s.connect();
        } catch (IOException e) {
            setState(STATE_DISCONNECTED);
            return;
        }
        socket = s;
        setState(STATE_CONNECTED);
        byte[] buffer = new byte[1024];
        try {
            InputStream in = s.getInputStream();
            int n;
            while ((n = in.read(buffer)) >= 0) {
                BluetoothListener l = listener;
                if (n > 0 && l != null) {
                    l.onReadData(device, Arrays.copyOf(buffer, n));
                }
            }
        } catch (IOException ignored) {
            // соединение оборвано
        }
        // Соединение, кончившееся само, сообщает о закрытии, как disconnect(), который о нём уже
        // сообщил; STATE_DISCONNECTED остаётся за неудачным подключением
        if (socket == s) {
            socket = null;
            setState(STATE_CLOSED);
        }
    }

    public void write(byte[] data) {
        BluetoothSocket s = socket;
        if (s == null) {
            return;
        }
        try {
            s.getOutputStream().write(data);
        } catch (IOException ignored) {
            // обрыв заметит поток чтения
        }
    }

    public void disconnect() {
        BluetoothSocket s = socket;
        if (s == null) {
            return;
        }
        socket = null;
        close(s);
        setState(STATE_CLOSED);
    }

    /**
     * Перестаёт слушать события адаптера и бросает соединение.
     */
    public synchronized void release() {
        listener = null;
        if (context != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // приёмник уже снят вместе со старым контекстом
            }
            context = null;
        }
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            close(s);
        }
    }

    private static void close(BluetoothSocket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // сокет уже закрыт
        }
    }

    private void setState(int state) {
        connectionState = state;
        BluetoothListener l = listener;
        if (l != null) {
            l.onBluetoothServiceStateChanged(state);
        }
    }
}
