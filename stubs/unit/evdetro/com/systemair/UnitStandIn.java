/*
 * Stand-in for the ventilation unit, a device that is not rebuilt: a j2mod Modbus TCP slave, unit
 * id 2, holding the unit's Wi-Fi set-up registers 1697-1849. Writing i to 1698 puts access point
 * i's name (one character a register, zero-padded to 33) into 1699-1731 and its signal into 1732.
 * What is written elsewhere is kept. Used by the tests and by Launch.
 */
package evdetro.com.systemair;

import com.ghgande.j2mod.modbus.procimg.ObservableRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.Observable;
import com.ghgande.j2mod.modbus.util.Observer;

import java.io.Closeable;
import java.net.InetAddress;

public class UnitStandIn implements Closeable {
    static final int UNIT_ID = 2;
    static final int SCAN_COUNT = 1697;
    static final int INDEX = 1698;
    static final int NAME = 1699;
    static final int NAME_LENGTH = 33;
    static final int SIGNAL = 1732;
    static final int STATUS = 1742;
    static final int LAST = 1849;

    private final SimpleProcessImage image = new SimpleProcessImage(UNIT_ID);
    private final ModbusSlave slave;

    /** Serves the scan of the given access point names on host:port. */
    public UnitStandIn(String host, int port, final String... names) throws Exception {
        final ObservableRegister index = new ObservableRegister();
        for (int address = 0; address <= LAST; address++) {
            image.addRegister(address == INDEX ? index : new SimpleRegister(0));
        }
        image.getRegister(SCAN_COUNT).setValue(names.length);
        image.getRegister(STATUS).setValue(1);
        index.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                int i = index.getValue();
                String name = i < names.length ? names[i] : "";
                for (int k = 0; k < NAME_LENGTH; k++) {
                    image.getRegister(NAME + k).setValue(k < name.length() ? name.charAt(k) : 0);
                }
                image.getRegister(SIGNAL).setValue(-40 - 10 * i);
            }
        });
        slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getByName(host), port, 4, false);
        slave.addProcessImage(UNIT_ID, image);
        slave.open();
    }

    /** The registers as they stand now. */
    public short[] read(int start, int count) {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = image.getRegister(start + i).toShort();
        }
        return values;
    }

    @Override
    public void close() {
        ModbusSlaveFactory.close(slave);
    }
}
