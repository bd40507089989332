/*
 * Stand-in for the modbus4And library's Modbus TCP client, which no registry here serves: only the
 * members that ModBusConfig calls. The protocol work is handed on to j2mod. Requests run one at a
 * time, in the order issued, on one worker thread, and their callbacks come on that thread.
 */
package com.zgkxzx.modbus4And.requset;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ModbusReq {
    private static final ModbusReq instance = new ModbusReq();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ModbusParam param;
    private ModbusTCPMaster master;

    public static ModbusReq getInstance() {
        return instance;
    }

    public ModbusReq setParam(ModbusParam param) {
        this.param = param;
        return this;
    }

    /** Connects with the settings given last, closing the earlier connection. */
    public void init(OnRequestBack<String> back) {
        final ModbusParam p = param;
        submit(back, new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (master != null) {
                    master.disconnect();
                    master = null;
                }
                ModbusTCPMaster m = new ModbusTCPMaster(p.host, p.port, p.timeout, !p.keepAlive, p.encapsulated);
                m.connect();
                m.setRetries(p.retries + 1);
                master = m;
                return p.host + ":" + p.port;
            }
        });
    }

    public void readHoldingRegisters(OnRequestBack<short[]> back, final int slaveId, final int start, final int len) {
        submit(back, new Callable<short[]>() {
            @Override
            public short[] call() throws Exception {
                Register[] registers = connected().readMultipleRegisters(slaveId, start, len);
                short[] values = new short[registers.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = registers[i].toShort();
                }
                return values;
            }
        });
    }

    public void writeRegister(OnRequestBack<String> back, final int slaveId, final int address, final int value) {
        submit(back, new Callable<String>() {
            @Override
            public String call() throws Exception {
                connected().writeSingleRegister(slaveId, address, new SimpleRegister(value));
                return "ok";
            }
        });
    }

    public void writeRegisters(OnRequestBack<String> back, final int slaveId, final int start, final short[] values) {
        submit(back, new Callable<String>() {
            @Override
            public String call() throws Exception {
                Register[] registers = new Register[values.length];
                for (int i = 0; i < values.length; i++) {
                    registers[i] = new SimpleRegister(values[i]);
                }
                connected().writeMultipleRegisters(slaveId, start, registers);
                return "ok";
            }
        });
    }

    private ModbusTCPMaster connected() {
        if (master == null) {
            throw new IllegalStateException("not connected");
        }
        return master;
    }

    private <T> void submit(final OnRequestBack<T> back, final Callable<T> request) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = request.call();
                } catch (Exception e) {
                    back.onFailed(String.valueOf(e.getMessage()));
                    return;
                }
                back.onSuccess(result);
            }
        });
    }
}
