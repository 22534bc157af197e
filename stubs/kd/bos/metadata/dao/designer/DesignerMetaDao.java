// Stand-in for the host platform's form designer metadata. Rule: the form metadata are the bos_formmeta rows (id, number, modeltype).
package kd.bos.metadata.dao.designer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DesignerMetaDao {

    public DynamicObject[] getFormDesignMeta(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load("bos_formmeta", selectFields, filters);
    }
}
