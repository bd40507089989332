/*
 * Stand-in for the modbus4And library's callback, which no registry here serves: only what
 * ModBusConfig calls.
 */
package com.zgkxzx.modbus4And.requset;

public interface OnRequestBack<T> {
    void onSuccess(T t);

    void onFailed(String msg);
}
