// Stand-in for the host platform's multi-select reference property: rows keeping the referenced object under fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    private final String baseEntityId;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, LocaleString displayName, String baseEntityId) {
        super(name, DynamicObjectCollection.class, displayName);
        this.baseEntityId = baseEntityId;
        DataEntityPropertyCollection rowProperties = new DataEntityPropertyCollection();
        rowProperties.add(new BasedataProp("fbasedataid", null, baseEntityId));
        this.itemType = new DynamicObjectType(name, rowProperties);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
