// Stand-in for the host server's event: a bag of properties (entity, source, severity, category,
// text, EVENTTYPE, ALARMCODE, time, ...).
package com.adventnet.nms.eventdb;

import java.io.Serializable;
import java.util.Properties;

public class InputEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    final Properties properties = new Properties();

    public InputEvent() {
    }

    public void setProperties(Properties p) {
        properties.putAll(p);
    }

    public String toString() {
        return "InputEvent" + properties;
    }
}
