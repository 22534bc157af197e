/*
 * User-role assignments of the HR permission model. The permission data model shared by the
 * permission services (entity: fields; "ref X" holds a reference to a row of X, pk in brackets):
 *
 * Platform side
 * - bos_user [Long id]: number, name, issuperuser (bool: a super user passes every permission check).
 * - bos_devportal_bizapp [String id]: number (an app may be named by its number or its id).
 * - bos_entityobject [String id = entity number]: number, name, bizappid (app id), modeltype.
 * - perm_role [String id]: number, name, remark, enable ("1" enabled), group (ref perm_rolegroup:
 *   number, name).
 * - perm_roleperm [Long id]: roleid (ref perm_role); entry roleperm: bizapp (ref bos_devportal_bizapp),
 *   entity (ref bos_entityobject), permitem (ref perm_permitem [String id]). The same grants as SQL,
 *   route permission: t_perm_rolepermdetial(froleid, fbizappid, fentitytypeid, fpermitemid).
 * - bos_org_structure [Long id]: org (ref bos_org), parent (ref bos_org, null at the root), view (Long
 *   id of the org view; 11 is the admin-org view), isfreeze (bool). The org tree of a view.
 *
 * HR side
 * - hrcs_role [String id = the perm_role id]: number, name, enable, rolegrp (ref hrcs_rolegrp).
 * - hrcs_rolegrp [Long id]: number, name.
 * - hrcs_dimension [Long id]: number (adminorgteam is the admin-org dimension), name, entitytype (ref
 *   bos_entityobject: the entity the dimension's values come from).
 * - hrcs_roledimension [Long id]: role (String perm_role id), dimension (ref hrcs_dimension), bucafunc
 *   (ref hrcs_bucafunc [Long id]: fnumber, name; the business function whose data scope applies).
 * - hrcs_userrolerelat [Long id = the relation id]: user (ref bos_user), role (ref perm_role),
 *   validstart, validend (dates; null is open), iscustomdata (bool), creator (ref bos_user),
 *   createtime. Also as SQL, route hr: t_hrcs_userrolerelat(fuserid, froleid).
 * - hrcs_userrole [Long id]: the data scope of one relation: userrolerealt (Long relation id),
 *   bucafunc (Long function id), dimension (ref hrcs_dimension), org (ref bos_org; the value of the
 *   adminorgteam dimension), dimvalue (String; the value of another dimension), includesuborg (bool).
 * - hrcs_entityctrl [Long id]: entitytype (ref bos_entityobject), bizapp (String app id), bucafunc (Long
 *   function id the entity's data is checked against), createtime; entry entryentity: propkey,
 *   propname, dimension (ref hrcs_dimension), authrange ("1", "2" or "3"), seq.
 * - hrcs_orgtreepermpropcfg [Long id]: entitytype (ref bos_entityobject), propkey.
 * - hrcs_userpermfile [Long id]: user (ref bos_user), org (ref bos_org), permfileenable ("1"),
 *   description (multi-language text).
 * - hrcs_entityforbid [Long id]: entitytype (ref bos_entityobject), app (ref bos_devportal_bizapp),
 *   forbidtype ("2": the app is forbidden).
 * - hrcs_datarule [Long id]: role (String perm_role id), entitynum (ref bos_entityobject), permitem
 *   (String perm item id, empty for every item), rule (FilterCondition JSON).
 */
package kd.hr.hrcs.bussiness.service.perm;

/**
 * 用户角色服务
 */
public class UserRoleService {
}
