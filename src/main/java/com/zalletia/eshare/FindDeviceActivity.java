/*
 * Runs a UDP discovery on a background thread that posts each answering receiver to the UI thread,
 * where it is kept by name in devices and shown in the list. A list tap, a typed address, a
 * scanned QR code or a connect_ip extra all go to PermissionHelper with the device name or
 * address. connectDevice builds the result intent, from the stored entry for a listed name or from
 * the default ports for anything else. A new scan or leaving the screen closes the discovery
 * socket, which ends its thread.
 */
package com.zalletia.eshare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.eshare.donviewclient.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

/**
 * Device picker: lists the receivers that answer the discovery packet, or takes a typed or
 * scanned address. The choice goes back to the caller with deviceIp, devicePort, deviceName and
 * speakerPort.
 */
public class FindDeviceActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Set by UpdateChecker when a newer version is found.
     */
    public static boolean updateAvailable = false;

    /**
     * Request code for the camera picture, matched in onActivityResult.
     */
    private static final int REQUEST_QR_PICTURE = 1;

    private ArrayAdapter<String> deviceAdapter;
    private EditText addressInput;
    /**
     * Device name to its address, port, speaker port and feature string.
     */
    private final Map<String, String[]> devices = new HashMap<>();
    /**
     * The socket of the running scan, or null; only the UI thread changes it.
     */
    private DatagramSocket discoverySocket;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_find_device);
        ListView deviceList = (ListView) findViewById(R.id.find_device_list);
        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(this);
        addressInput = (EditText) findViewById(R.id.find_device_address);
        findViewById(R.id.find_device_connect).setOnClickListener(this);
        findViewById(R.id.find_device_scan).setOnClickListener(this);
        findViewById(R.id.find_device_refresh).setOnClickListener(this);

        // Scanning starts at once, before any connect_ip request is handled.
        discover();
        // ModeratorService's change_connect_server names the address to connect to.
        if (getIntent().getBooleanExtra("isConnectByIp", false)) {
            connectByIp(getIntent().getStringExtra("connect_ip"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the socket here also ends the background scan once the screen is gone.
        stopDiscovery();
    }

    /**
     * Sends the discovery packet to the discovery address (the broadcast address unless the
     * "settings" preference discovery_address says otherwise) and lists each answer
     * ECloudBox:name:port:speaker port[:features]. It asks again on each 500 ms without an answer,
     * six times.
     */
    private void discover() {
        // Closing the previous socket makes its thread's receive fail, which ends that thread.
        stopDiscovery();
        devices.clear();
        deviceAdapter.clear();
        final String address = getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("discovery_address", "255.255.255.255");
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            // Each receive waits 500 ms, and each wait that runs out counts toward the limit
            // below.
            socket.setSoTimeout(500);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        discoverySocket = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress addr = InetAddress.getByName(address);
                    AutoConnectWifiActivity.sendDiscoveryPacket(socket, addr);
                    // Counts timeouts in total, not in a row: answers do not reset it, so the scan
                    // always ends after six silent waits however many receivers reply.
                    int timeouts = 0;
                    while (timeouts < 6) {
                        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                        try {
                            socket.receive(packet);
                        } catch (SocketTimeoutException e) {
                            timeouts++;
                            AutoConnectWifiActivity.sendDiscoveryPacket(socket, addr);
                            continue;
                        }
                        // Only the received length is decoded; the buffer holds 1024 bytes, so a
                        // longer answer is cut off.
                        String response = new String(packet.getData(), 0, packet.getLength());
                        if (response.startsWith("ECloudBox")) {
                            // The limit of 5 keeps any colons inside the features:
                            // ECloudBox:Room:2012:25123:a:b gives the name Room, ports 2012 and
                            // 25123, and features a:b.
                            addDevice(packet.getAddress().getHostAddress(), response.split(":", 5));
                        }
                    }
                } catch (IOException e) {
                    // The socket was closed by a new scan or by leaving the screen.
                }
                // Reached both after six timeouts and after stopDiscovery; closing an already
                // closed socket does nothing.
                socket.close();
            }
        }, "[Discovery]").start();
    }

    private void stopDiscovery() {
        if (discoverySocket != null) {
            discoverySocket.close();
            discoverySocket = null;
        }
    }

    private void addDevice(final String ip, final String[] parts) {
        // devices and the adapter are only touched on the UI thread, so no locking is needed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String features = parts.length > 4 ? parts[4].trim() : "";
                // A second answer with the same name replaces its address and ports but is not
                // listed twice.
                if (devices.put(parts[1], new String[]{ip, parts[2], parts[3].trim(), features}) == null) {
                    deviceAdapter.add(parts[1]);
                }
            }
        });
    }

    /**
     * A typed or scanned address connects on the default ports.
     */
    private void connectByIp(String ip) {
        // Empty or null input is ignored without a message.
        if (!TextUtils.isEmpty(ip)) {
            PermissionHelper.requestLocationForDevice(this, ip);
        }
    }

    /**
     * Returns the chosen receiver to the caller. A listed one hands its feature string to the
     * application; any other name is an address on the default ports.
     */
    void connectDevice(String deviceName) {
        Intent intent = new Intent();
        // Null for any name not found by discovery, including a typed address.
        String[] device = devices.get(deviceName);
        if (device != null) {
            ((ContextApp) getApplication()).setFeatures(device[3]);
            intent.putExtra("deviceIp", device[0]);
            // The ports come from the discovery answer as text; the speaker port was trimmed when
            // stored.
            intent.putExtra("devicePort", Integer.parseInt(device[1]));
            intent.putExtra("speakerPort", Integer.parseInt(device[2]));
        } else {
            intent.putExtra("deviceIp", deviceName);
            intent.putExtra("devicePort", 2012);
            // Ports used for anything not found by discovery, such as a typed or scanned address.
            intent.putExtra("speakerPort", 25123);
        }
        intent.putExtra("deviceName", deviceName);
        // Started by ModeratorService, nobody waits for the result: the main screen connects.
        if (getIntent().getBooleanExtra("isConnectByIp", false) && MainActivity.getInstance() != null) {
            MainActivity.getInstance().new ConnectTask().execute(intent);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    void openCamera() {
        // The picture comes back to onActivityResult under REQUEST_QR_PICTURE.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_QR_PICTURE);
    }

    void onCameraDenied() {
        Toast.makeText(this, R.string.find_device_camera_denied, Toast.LENGTH_LONG).show();
    }

    void onLocationDenied() {
        Toast.makeText(this, R.string.find_device_location_denied, Toast.LENGTH_LONG).show();
    }

    /**
     * The receiver's address from the QR code in a camera picture, or null when none is found.
     */
    private static String readQrCode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel; ZXing reads these ARGB ints through RGBLuminanceSource.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText().trim();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_QR_PICTURE && resultCode == RESULT_OK && data != null) {
            // Without an output file, the camera returns only its small preview bitmap under data,
            // and that bitmap is what gets scanned.
            String ip = readQrCode((Bitmap) data.getExtras().get("data"));
            if (ip == null) {
                Toast.makeText(this, R.string.find_device_no_qr, Toast.LENGTH_LONG).show();
                return;
            }
            // MainActivity and PasswordDialog skip the password for a scanned receiver.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("come_from_qr", true).apply();
            connectByIp(ip);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's text is the device name, the key into devices.
        PermissionHelper.requestLocationForDevice(this, deviceAdapter.getItem(position));
    }

    @Override
    public void onClick(View v) {
        // Any other view id does nothing.
        switch (v.getId()) {
            case R.id.find_device_refresh:
                discover();
                break;
            case R.id.find_device_connect:
                connectByIp(addressInput.getText().toString().trim());
                break;
            case R.id.find_device_scan:
                PermissionHelper.requestCamera(this);
                break;
        }
    }
}
