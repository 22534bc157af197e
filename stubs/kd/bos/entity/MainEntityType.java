// Stand-in for the host platform's main entity type: name, display name, main org, inherit path and properties.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final LocaleString displayName;
    private final String mainOrg;
    private final String inheritPath;

    public MainEntityType(String name, DataEntityPropertyCollection declared, LocaleString displayName,
            String mainOrg, String inheritPath) {
        super(name, declared);
        this.displayName = displayName;
        this.mainOrg = mainOrg;
        this.inheritPath = inheritPath;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    /** Comma-separated ids of the entity metadata this entity inherits from. */
    public String getInheritPath() {
        return inheritPath;
    }
}
