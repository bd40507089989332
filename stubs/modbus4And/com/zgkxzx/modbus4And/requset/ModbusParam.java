/*
 * Stand-in for the modbus4And library's connection settings, which no registry here serves: only
 * the chained setters that ModBusConfig calls. ModbusReq reads the fields.
 */
package com.zgkxzx.modbus4And.requset;

public class ModbusParam {
    String host;
    int port;
    boolean encapsulated;
    boolean keepAlive;
    int timeout;
    int retries;

    public ModbusParam setHost(String host) {
        this.host = host;
        return this;
    }

    public ModbusParam setPort(int port) {
        this.port = port;
        return this;
    }

    /** True sends RTU frames over TCP. */
    public ModbusParam setEncapsulated(boolean encapsulated) {
        this.encapsulated = encapsulated;
        return this;
    }

    /** False opens and closes the connection for every request. */
    public ModbusParam setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    /** Milliseconds. */
    public ModbusParam setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /** Tries after the first one. */
    public ModbusParam setRetries(int retries) {
        this.retries = retries;
        return this;
    }
}
