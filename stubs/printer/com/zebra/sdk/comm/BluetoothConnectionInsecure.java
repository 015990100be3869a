/*
 * Заглушка SDK принтера Zebra (com.zebra.sdk.comm): соединение с принтером по Bluetooth.
 * Открывает RFCOMM-сокет последовательного порта (SPP) к устройству с данным адресом
 * через BluetoothAdapter Android, пишет в него байты и закрывает.
 */
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnectionInsecure implements Connection {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String address;
    private BluetoothSocket socket;

    public BluetoothConnectionInsecure(String address) {
        this.address = address;
    }

    @Override
    public void open() throws IOException {
        this.socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.address)
                .createRfcommSocketToServiceRecord(SERIAL_PORT);
        this.socket.connect();
    }

    @Override
    public void write(byte[] data) throws IOException {
        this.socket.getOutputStream().write(data);
    }

    @Override
    public void close() throws IOException {
        this.socket.close();
    }
}
