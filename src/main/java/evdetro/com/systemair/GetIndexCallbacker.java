/*
 * Callback type through which a register read hands back one integer status value.
 */
package evdetro.com.systemair;

public abstract class GetIndexCallbacker {
    abstract void callback(int status);
}
