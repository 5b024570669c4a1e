/*
 * Stand-in for the platform's serial service, which Robolectric does not have. It lists the
 * board's ports and opens the named device read-write; a device that is missing gives null, and
 * SerialManager then fails as it does on the board. The board's system registers it under
 * Context.SERIAL_SERVICE:
 *   ShadowServiceManager.addBinderService(Context.SERIAL_SERVICE, ISerialManager.class, new BoardSerialService());
 */
package com.mellavex.board;

import android.hardware.ISerialManager;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

public class BoardSerialService implements ISerialManager {

    private static final String[] PORTS = {"/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3", "/dev/ttyS4"};

    @Override
    public String[] getSerialPorts() {
        return PORTS.clone();
    }

    @Override
    public ParcelFileDescriptor openSerialPort(String path) {
        File device = new File(path);
        if (!device.exists()) {
            return null;
        }
        try {
            return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            return null;
        }
    }

    /** The service registry attaches this service to a binder of its own. */
    @Override
    public IBinder asBinder() {
        return null;
    }
}
