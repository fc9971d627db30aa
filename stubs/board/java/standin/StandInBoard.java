// Stand-in for the Smart Analysis board, the BLE photometer, which these machines lack. It lives on
// the host's Bluetooth (Robolectric's shadows): it advertises to the LE scans of the adapter,
// serves the GATT services and characteristics that BLEMessageDispatcherService looks up to the
// BluetoothGatt the app connects, answers the frames written to its command characteristic
// (DATA_IN) with notifications on DATA_OUT, notifies its temperatures, battery and firmware update
// status, and takes a firmware image over its Wi-Fi socket (127.0.0.1:5000, where the setting
// smartanalysis.BOARD_SERVER_HOST points the app). It keeps what it is sent: parameters, LEDs,
// thermostat, sensor, Wi-Fi mode. A spectrum is its dark counts, plus, with LEDs on, their light
// through the cuvette a user puts in (cuvette(absorbance)). Messages take LATENCY_MS of real time
// over the air, as a radio does; the app hears them on its main thread.
package standin;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static com.calrerio.smart_analysis.services.BLEMessageDispatcherService.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class StandInBoard {

    public static final String NAME = "Smart 2B3C";
    public static final String ADDRESS = "C0:FF:EE:00:2B:3C";
    /** Its Wi-Fi MAC; its access point is named after the last four characters. */
    private static final String WIFI_MAC = "C0FFEE002B3D";
    private static final int WIFI_PORT = 5000;
    private static final long LATENCY_MS = 10;
    /** Peak LED of the 12 (index 11 is the 280 nm one), in nm. */
    private static final int[] LED_NM = {405, 420, 450, 470, 500, 525, 560, 590, 610, 630, 660, 280};
    private static final double AMBIENT = 25;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "board radio");
        thread.setDaemon(true);
        return thread;
    });
    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Set<String> subscribed = new HashSet<>();
    /** Parameters by device id, as write_parameters sent them (factory values at first). */
    private final Map<Integer, String> parameters = new HashMap<>();
    private final int[] leds = new int[LED_NM.length];
    private boolean on = true, thermostat;
    private int target, sensor, wifiMode = 1, batteryCentivolts = 402;
    private double core = AMBIENT, internal = AMBIENT, absorbance;
    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private ServerSocket wifi;

    private StandInBoard() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
        BluetoothGattService ssp = service(SSP_SERVICE);
        add(ssp, SSP_SERVICE_DATA_IN_CHARACTERISTIC, PROPERTY_WRITE, "");
        add(ssp, SSP_SERVICE_DATA_OUT_CHARACTERISTIC, PROPERTY_READ | PROPERTY_NOTIFY, "");
        BluetoothGattService status = service(STATUS_SERVICE);
        add(status, STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE, PROPERTY_READ | PROPERTY_NOTIFY, centi(core));
        add(status, STATUS_SERVICE_DATA_OUT_HUMIDITY, PROPERTY_READ | PROPERTY_NOTIFY, "45");
        add(status, STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL, PROPERTY_READ | PROPERTY_NOTIFY, centi(internal));
        add(status, STATUS_SERVICE_DATA_OUT_BATTERY, PROPERTY_READ | PROPERTY_NOTIFY, "" + batteryCentivolts);
        add(status, STATUS_SERVICE_DATA_OUT_BATTERY_CHARGE, PROPERTY_READ | PROPERTY_NOTIFY, "0");
        add(status, STATUS_SERVICE_PING_WRITE, PROPERTY_WRITE, "");
        add(status, STATUS_SERVICE_PING_READ, PROPERTY_READ | PROPERTY_NOTIFY, "0");
        BluetoothGattService firmware = service(FIRMWARE_SERVICE);
        add(firmware, FIRMWARE_SERVICE_MAC_WIFI_BLE_CHARACTERISTIC, PROPERTY_READ, WIFI_MAC);
        add(firmware, FIRMWARE_SERVICE_DATA_OUT_FW_HOST_CHARACTERISTIC, PROPERTY_READ, "H2.3.1");
        add(firmware, FIRMWARE_SERVICE_DATA_OUT_FW_WIFI_CHARACTERISTIC, PROPERTY_READ, "de.b7.02");
        add(firmware, FIRMWARE_SERVICE_DATA_OUT_FW_BLE_CHARACTERISTIC, PROPERTY_READ, "B1.9.0");
        add(firmware, FIRMWARE_SERVICE_UPDATE_PACK_BLE_CHARACTERISTIC, PROPERTY_READ, "0");
        add(firmware, FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC, PROPERTY_READ | PROPERTY_NOTIFY, "0");
        add(firmware, FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC, PROPERTY_READ | PROPERTY_WRITE, "0");
        // Factory parameters (the ids the app's BLEMessages sends): LED PWMs, wavelength
        // coefficients, exposition, serials and MACs, product, versions, ping, reading mode
        for (int led = 0; led < 12; led++) parameters.put(led < 11 ? 0x30 + led : 0x3F, "C350");
        String[] coefficients = {"338.0", "2.02", "-1.0E-4", "0.0", "0.0", "0.0"};
        for (int i = 0; i < coefficients.length; i++) parameters.put(1 + 2 * i, coefficients[i]);
        parameters.put(0x20, "FA");
        split(0x0F, "C12666MA-20417");
        split(0x11, "SA-V2-0042");
        split(0x13, ADDRESS);
        split(0x15, WIFI_MAC);
        parameters.put(0x17, "SMART");
        parameters.put(0x18, "2");
        parameters.put(0x19, "1.0.0");
        parameters.put(0x1A, "de.b7.02");
        parameters.put(0x3C, "3C");
        parameters.put(0x3D, "1");
        parameters.put(0x3E, "1.00425000");
        handler.post(this::advertise);
        handler.postDelayed(this::tick, 10000);
    }

    /** Switches a board on beside the device: it advertises until a device connects. */
    public static StandInBoard switchOn() {
        return new StandInBoard();
    }

    /** Switches it off, as its user does: the link drops and its Wi-Fi closes. */
    public void switchOff() {
        on = false;
        handler.removeCallbacksAndMessages(null);
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(ADDRESS);
        }
        closeWifi();
        air.shutdown();
    }

    /** Puts a cuvette of that absorbance in its holder (0: empty or clear). */
    public void cuvette(double absorbance) {
        this.absorbance = absorbance;
    }

    /** The parameter of that device id it holds, as write_parameters sent it (trimmed). */
    public String parameter(int id) {
        return parameters.get(id);
    }

    /** Its battery as it drains or charges, in hundredths of a volt. */
    public void battery(int centivolts) {
        batteryCentivolts = centivolts;
        notify(STATUS_SERVICE_DATA_OUT_BATTERY, "" + centivolts);
    }

    private BluetoothGattService service(String uuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private void add(BluetoothGattService service, String uuid, int properties, String value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        if ((properties & PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(DATA_CONFIGURATION_DESCRIPTOR), 0));
        }
        service.addCharacteristic(characteristic);
        characteristics.put(uuid, characteristic);
        characteristic.setValue(value.getBytes(StandardCharsets.US_ASCII));
    }

    /** A value over two parameters of ten characters, as the app writes serials and MACs. */
    private void split(int id, String value) {
        parameters.put(id, value.substring(0, Math.min(10, value.length())));
        parameters.put(id + 1, value.length() > 10 ? value.substring(10) : "");
    }

    /** Its LE advertisement, every half second while no device is connected. */
    private void advertise() {
        if (gatt == null) {
            byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
            byte[] record = new byte[name.length + 2];
            record[0] = (byte) (name.length + 1);
            record[1] = 0x09;
            System.arraycopy(name, 0, record, 2, name.length);
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                scan.onLeScan(device, -60, record);
            }
        }
        handler.postDelayed(this::advertise, 500);
    }

    /**
     * Every 10 s the thermostat brings the core a tenth of the way to its target (to the room's
     * temperature when off), the cuvette holder (internal) half the way to the core, and the
     * sensors and the battery are notified.
     */
    private void tick() {
        core += ((thermostat ? target : AMBIENT) - core) * 0.1;
        internal += (core - internal) * 0.5;
        notify(STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE, centi(core));
        notify(STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL, centi(internal));
        notify(STATUS_SERVICE_DATA_OUT_BATTERY, "" + batteryCentivolts);
        handler.postDelayed(this::tick, 10000);
    }

    private static String centi(double temperature) {
        return String.format("%04d", Math.round(temperature * 100));
    }

    /** Sets a characteristic's value and notifies it to a connected device that subscribed. */
    private void notify(String uuid, String value) {
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        characteristic.setValue(bytes);
        if (gatt != null && subscribed.contains(uuid)) {
            app.onCharacteristicChanged(gatt, characteristic, bytes);
        }
    }

    /** Delivers to the app, LATENCY_MS of real time later, on its main thread. */
    private void air(Runnable message) {
        air.schedule(() -> handler.post(message), LATENCY_MS, TimeUnit.MILLISECONDS);
    }

    /** A device connects: the board takes its link (the GATT callback) and accepts it. */
    private void connecting(BluetoothGatt connection) {
        ShadowBluetoothGatt shadow = shadowOf(connection);
        BluetoothGattCallback callback = shadow.getGattCallback();
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        characteristics.values().forEach(shadow::allowCharacteristicNotification);
        shadow.setGattCallback(new Link(callback));
        handler.postDelayed(() -> {
            if (on) {
                app = callback;
                gatt = connection;
                subscribed.clear();
                shadow.notifyConnection(ADDRESS);
            }
        }, 200);
    }

    /** The link as the device's Bluetooth stack sees it; each event reaches the app over the air. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt connection, int status, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED && connection == gatt) {
                gatt = null;
            }
            air(() -> app.onConnectionStateChange(connection, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt connection, int status) {
            air(() -> app.onServicesDiscovered(connection, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt connection, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            air(() -> app.onCharacteristicRead(connection, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt connection, BluetoothGattCharacteristic characteristic, int status) {
            String value = new String(characteristic.getValue(), StandardCharsets.US_ASCII);
            air(() -> {
                received(characteristic.getUuid().toString(), value);
                app.onCharacteristicWrite(connection, characteristic, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt connection, BluetoothGattDescriptor descriptor, int status) {
            boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            air(() -> {
                if (enable) {
                    subscribed.add(descriptor.getCharacteristic().getUuid().toString());
                }
                app.onDescriptorWrite(connection, descriptor, status);
            });
        }
    }

    private void received(String uuid, String value) {
        if (uuid.equals(SSP_SERVICE_DATA_IN_CHARACTERISTIC)) {
            command(value);
        } else if (uuid.equals(STATUS_SERVICE_PING_WRITE)) {
            notify(STATUS_SERVICE_PING_READ, value);
        } else if (uuid.equals(FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC)) {
            if ("1".equals(value)) {
                receiveFirmware();
            } else {
                closeWifi();
            }
        }
    }

    /**
     * A frame "<" letter transaction "." comma-separated fields ">" (BLEMessages); the answer goes
     * out on DATA_OUT with the same transaction, as the dispatcher parses it.
     */
    private void command(String frame) {
        String body = frame.substring(1, frame.length() - 1);
        int dot = body.indexOf('.');
        String head = dot < 0 ? body : body.substring(0, dot);
        String transaction = head.substring(1);
        String[] fields = dot < 0 ? new String[0] : body.substring(dot + 1).split(",");
        switch (head.charAt(0)) {
            case 'L':
                for (int i = 0; i < hex(fields[0]); i++) {
                    leds[hex(fields[1 + 2 * i])] = hex(fields[2 + 2 * i]);
                }
                answer("<L" + transaction + ">");
                break;
            case 'T':
                thermostat = hex(fields[0]) == 1;
                target = hex(fields[1]);
                answer("<T" + transaction + ">");
                break;
            case 'S':
                spectrum(transaction, hex(fields[1]));
                break;
            case 'W':
                parameters.put(hex(fields[0]), fields[1].trim());
                answer("<W" + transaction + "." + fields[0] + "," + fields[1] + ">");
                break;
            case 'R':
                answer("<R" + transaction + "." + fields[0] + "," + String.format("%10s", parameters.getOrDefault(hex(fields[0]), "")) + ">");
                break;
            case 'A':
                sensor = hex(fields[0]);
                answer("<A" + transaction + "." + sensor + ">");
                break;
            case 'N':
                wifiMode = Integer.parseInt(fields[0]);
                answer("<N" + transaction + ">");
                break;
            default:
                break;
        }
    }

    private static int hex(String field) {
        return Integer.parseInt(field.trim(), 16);
    }

    private void answer(String text) {
        handler.postDelayed(() -> notify(SSP_SERVICE_DATA_OUT_CHARACTERISTIC, text), 20);
    }

    /**
     * 256 pixels over 338-850 nm: dark counts, and the light of the LEDs that are on (Gaussian,
     * as bright as their PWM, counts in proportion to the exposition) through the cuvette. Sent
     * as 128 chunks of two hexadecimal values, "<" total index "S" transaction "." v1 "," v2 ">".
     */
    private void spectrum(String transaction, int exposition) {
        List<String> values = new ArrayList<>();
        for (int p = 1; p <= 256; p++) {
            double lambda = 338.0 + 2.02 * p - 1.0E-4 * p * p;
            double light = 0;
            for (int i = 0; i < leds.length; i++) {
                light += 20000.0 * leds[i] / 0xFFFF * Math.exp(-0.5 * Math.pow((lambda - LED_NM[i]) / 25, 2));
            }
            double counts = 500 + (p * 37) % 41 + (light * Math.pow(10, -absorbance)) * exposition / 250;
            values.add(Integer.toHexString((int) Math.min(0xFFFF, Math.round(counts))).toUpperCase());
        }
        handler.postDelayed(() -> {
            for (int chunk = 0; chunk < 128; chunk++) {
                notify(SSP_SERVICE_DATA_OUT_CHARACTERISTIC, String.format("<%02X%02XS%s.%s,%s>", 127, chunk, transaction,
                        values.get(2 * chunk), values.get(2 * chunk + 1)));
            }
        }, 100);
    }

    /**
     * The update control was written "1": its Wi-Fi server asks the app for the firmware and takes
     * what it sends until it stops sending, then reports downloaded (A), installing (B) and done
     * (E) on the update status; the image's first line is the version it installs on its Wi-Fi
     * module. Any other value aborts.
     */
    private void receiveFirmware() {
        try {
            closeWifi();
            if (wifiMode == 0) {
                throw new IOException("Its Wi-Fi is off");
            }
            wifi = new ServerSocket(WIFI_PORT, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            notify(FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC, "F");
            return;
        }
        ServerSocket server = wifi;
        new Thread(() -> {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            try (Socket socket = server.accept()) {
                socket.getOutputStream().write("{\"request\":\"firmware\"}\n".getBytes(StandardCharsets.UTF_8));
                socket.setSoTimeout(1000);
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[1024];
                try {
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        image.write(buffer, 0, read);
                    }
                } catch (SocketTimeoutException sent) {
                    // The app keeps the socket open until the end of the update
                }
            } catch (IOException e) {
                image.reset();
            }
            handler.post(() -> install(new String(image.toByteArray(), StandardCharsets.UTF_8)));
        }, "board Wi-Fi").start();
    }

    private void install(String image) {
        if (image.isEmpty()) {
            notify(FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC, "F");
            return;
        }
        notify(FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC, "A");
        handler.postDelayed(() -> notify(FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC, "B"), 1000);
        handler.postDelayed(() -> {
            characteristics.get(FIRMWARE_SERVICE_DATA_OUT_FW_WIFI_CHARACTERISTIC).setValue(image.split("\n")[0].trim().getBytes(StandardCharsets.US_ASCII));
            notify(FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC, "E");
        }, 3000);
    }

    private void closeWifi() {
        try {
            if (wifi != null) {
                wifi.close();
            }
        } catch (IOException e) {
            // Closed already
        }
        wifi = null;
    }
}
