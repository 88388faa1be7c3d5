package ch.dorlavo.speedtest.library.utils.os.windows;

/**
 * One value of a registry key: its name and its data.
 */
public class RegistryKeyValue {

    private final String name;
    private final Object value;

    public RegistryKeyValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
