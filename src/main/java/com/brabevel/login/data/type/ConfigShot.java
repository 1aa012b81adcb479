package com.brabevel.login.data.type;

/**
 * One entry of the login response's "configs" map, e.g. "SOUND_TYPE": {"value": 1|2}.
 */
public class ConfigShot extends BaseType {
    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "ConfigShot{" +
                "value=" + value +
                '}';
    }
}
