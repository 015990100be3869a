package com.example.basket;

import android.os.Looper;

import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;

/**
 * класс для работы с принтерами с поддержкой интерфейса взаимодействия ZPL
 */
public class PrintZPL {

    /**
     * метод, отправляющий строку в ZPL на печать на принтер с адресом по умолчанию
     * @param zplString
     */
    public void printZPLString(String zplString) {
        PrintZPL printZPL = new PrintZPL();
        // печать через bluetooth
        printZPL.printZPLViaBluetooth(zplString, WorkBluetooth.getMacAddress());
    }

    /**
     * метод, отправляющий строку в ZPL на печать на принтер, подключенный через bluetooth
     * @param zplString
     * @param btMacAddress - mac адрес bluetooth принтера
     */
    public void printZPLViaBluetooth(final String zplString, final String btMacAddress) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Instantiate insecure connection for given Bluetooth MAC Address.
                    Connection thePrinterConn = new BluetoothConnectionInsecure(btMacAddress);

                    Looper.prepare();

                    thePrinterConn.open();
                    try {
                        thePrinterConn.write(zplString.getBytes());

                        Thread.sleep(500);
                    } finally {
                        thePrinterConn.close();
                    }
                    Looper.myLooper().quit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * метод возвращает выбраный сменный принтер
     * @return выбранный сменный принтер. В нашем приложении один и тот же принтей, поэтому
     * возвращает строку-заглушку, пустая строка
     */
    public String choosePrinter() {
        String printerMacAddress = "";

        return printerMacAddress;
    }
}
