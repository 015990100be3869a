/*
 * Заглушка SDK принтера Zebra (com.zebra.sdk.comm): его не отдает ни один репозиторий,
 * а принтер - устройство. Только то, что вызывает PrintZPL: открыть, записать, закрыть.
 */
package com.zebra.sdk.comm;

import java.io.IOException;

public interface Connection {
    void open() throws IOException;

    void write(byte[] data) throws IOException;

    void close() throws IOException;
}
