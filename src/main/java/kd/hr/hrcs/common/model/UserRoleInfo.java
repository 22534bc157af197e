/*
 * One role a user holds: the user-role relation (hrcs_userrolerelat) and its role.
 */
package kd.hr.hrcs.common.model;

/**
 * 用户角色信息
 */
public class UserRoleInfo {

    private final Long relatId;
    private final String roleId;

    public UserRoleInfo(Long relatId, String roleId) {
        this.relatId = relatId;
        this.roleId = roleId;
    }

    /**
     * 用户角色关系id
     */
    public Long getRelatId() {
        return relatId;
    }

    /**
     * 角色id
     */
    public String getRoleId() {
        return roleId;
    }
}
