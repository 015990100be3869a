package com.example.basket;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class WorkBluetooth {

    /**
     * список доступных устройств
     */
    private ArrayList<BluetoothDevice> btDevicesList;

    /*
    * формирует массив доступных bluetooth устройств
    */
    public WorkBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(bluetoothAdapter == null) {
            // устройствр не поддерживает bluetooth, список устройств null
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            // на мобильном устройстве поддержка bluetooth выключена, список устройств null
            return;
        }

        this.btDevicesList = new ArrayList<BluetoothDevice>();

        // сохраненные (спаренные) устройства
        addBondedDevices(bluetoothAdapter);
    }

    /**
     * метод проверяет отвечает ли устройство при подключении
     * @param address адрес устройства, которое нужно проверить на доступность
     * @return доступно ли устройство для соединения. true - устройство доступно, false - нет
     */
    public boolean checkConnection(String address) {
        if (btDevicesList == null) {
            // bluetooth нет или выключен, проверять нечего
            return false;
        }
        for (BluetoothDevice bluetoothDevice: btDevicesList) {
            if (bluetoothDevice.getAddress().equals(address)) {
                return checkConnectionBtDevice(bluetoothDevice);
            }
        }
        return false;
    }

    /**
     * метод пытается подключиться к устройству, чтобы проверить доступность
     * @param bluetoothDevice устройство для проверки
     * @return подключилось ли теперь устройство, если нет проблем с соединением, то true
     */
    public boolean checkConnectionBtDevice(BluetoothDevice bluetoothDevice) {
        boolean checkConnection = false;

        try
        {
            Method m = bluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
            // сокет закрывается после проверки и при ошибке подключения
            try (BluetoothSocket socket = (BluetoothSocket) m.invoke(bluetoothDevice, 1)) {
                socket.connect();
                checkConnection = true;
            } catch (IllegalAccessException | InvocationTargetException | IOException e) {
                // если не подключается, ничего с этим не делаю
            }
        } catch (NoSuchMethodException e) {
        }

        return checkConnection;
    }

    /**
     * метод декомпозиции конструктора
     * @param bluetoothAdapter заполняет массив списка устройств переданных в аргументе как
     * сохраненные
     */
    protected void addBondedDevices(BluetoothAdapter bluetoothAdapter) {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        for (BluetoothDevice devise : pairedDevices) {
            btDevicesList.add(devise);
        }
    }

    public static final String APP_PREFERENCES = "ZebraZPLPrintingSett"; // Имя файла настроек
    public static final String APP_PREFERENCES_BTMACADDRESS = "btMacAddress"; // для адреса mac принтера
    public static String getMacAddress()  {
        return "AC:3F:A4:B0:7B:29"; // адрес по умолчанию, активити работает с одним и тем же принтером
    }


    public static void selectPrinter() {
    }
}
