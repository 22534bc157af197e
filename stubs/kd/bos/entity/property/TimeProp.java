// Stand-in for the host platform's time-of-day property (the value is seconds of the day).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TimeProp extends DynamicProperty {

    public TimeProp(String name, LocaleString displayName) {
        super(name, Integer.class, displayName);
    }
}
