/*
 * Holds one row id and its raw value unchanged, with no parsing: the flag character and the PIN
 * stay together, e.g. "11234" is lock on with PIN 1234.
 */
package core.device;

/**
 * The "tabPara" row of DeviceDb: the PIN lock setting. The value's first character is the lock
 * flag ('1' = on), the rest is the PIN.
 */
public class TabParaInfo {
    private final long id;
    private final String value;

    public TabParaInfo(long id, String value) {
        this.id = id;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
