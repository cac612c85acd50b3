package com.lenovo.liubing17.le_authen.tools;

import java.io.Serializable;
import java.util.Map;

/**
 * A request's parameters, handed to the next screen in an Intent.
 */
public class SerializableMap implements Serializable {
    private Map<String, String> map;

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }
}
