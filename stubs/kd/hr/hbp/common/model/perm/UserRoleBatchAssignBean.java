// Stand-in for the HR platform's one assignment of a batch role assignment: the arguments of a single user-role assignment.
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class UserRoleBatchAssignBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String roleNumber;
    private Date validStart;
    private Date validEnd;
    private boolean customData;
    private Map<Long, UserBucaPermDataParam> bucaPermData;
    private Long creatorId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public boolean isCustomData() {
        return customData;
    }

    public void setCustomData(boolean customData) {
        this.customData = customData;
    }

    public Map<Long, UserBucaPermDataParam> getBucaPermData() {
        return bucaPermData;
    }

    public void setBucaPermData(Map<Long, UserBucaPermDataParam> bucaPermData) {
        this.bucaPermData = bucaPermData;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }
}
