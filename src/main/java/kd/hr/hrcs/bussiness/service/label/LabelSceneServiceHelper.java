/*
 * Reads a label scene (hrcs_labelscene) by its number.
 */
package kd.hr.hrcs.bussiness.service.label;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.label.LabelSceneInfo;
import kd.hr.hrcs.common.constants.label.LabelConstants;

/**
 * 标签场景服务
 */
public class LabelSceneServiceHelper {

    private LabelSceneServiceHelper() {
    }

    /**
     * 根据编码查询标签场景
     *
     * @param sceneNumber 标签场景编码
     * @return 标签场景信息，不存在时为null
     */
    public static LabelSceneInfo getLabelSceneInfo(String sceneNumber) {
        // Reads the scene row with just the four fields copied below; null when no scene has this
        // number, which batchSaveLabels turns into a 417 answer.
        DynamicObject scene = new HRBaseServiceHelper(LabelConstants.LABEL_SCENE)
                .queryOriginalOne("id,number,name,labelobject", new QFilter("number", QCP.equals, sceneNumber));
        if (scene == null) {
            return null;
        }
        LabelSceneInfo sceneInfo = new LabelSceneInfo();
        sceneInfo.setId(scene.getLong("id"));
        sceneInfo.setNumber(scene.getString("number"));
        sceneInfo.setName(scene.getString("name"));
        // labelobject is read as an id; batchSaveLabels uses it to find existing results and
        // stamps it on the ones it creates.
        sceneInfo.setLabelObjectId(scene.getLong("labelobject"));
        return sceneInfo;
    }
}
