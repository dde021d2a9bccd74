/*
 * A company record that reacts when its MAP_IDCURRENTUSER property is set. It copies the new
 * user's three levels and rights into MAP_SYS_* properties, works out an admin flag and then calls
 * the owner app's OnLogon. The long overload goes through the Object overload, so the check also
 * runs for long values.
 */
package xone.runtime.core;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;

public class XoneCompany extends XoneDataObject {

    public XoneCompany(final XoneDataCollection pColEmpresas) {
        super(pColEmpresas);
    }

    @Override
    public void put(String strName, long nValue) throws Exception {
        put(strName, (Object) nValue);
    }

    @Override
    public void put(String strName, Object oValue) throws Exception {
        super.put(strName, oValue);

        //Al cambiar el usuario actual se copian sus niveles y derechos a la empresa
        if (strName.equals("MAP_IDCURRENTUSER")) {
            // OnLogon runs whenever MAP_IDCURRENTUSER is set, even to zero or a non-numeric value.
            // User data is copied only for a positive id and when getUser returns a user.
            Long lIdUser = Long.valueOf(0);

            if (ObjUtils.IsNumeric(oValue)) {
                lIdUser = NumberUtils.SafeToLong(oValue);

                if (lIdUser > 0) {
                    getOwnerApp().GenerateUserIdString(lIdUser);
                    if(getOwnerApp().getUser() != null){
                        final XoneDataObject pUser = getOwnerApp().getUser();

                        boolean bUserIsAdmin;
                        Object userLevel1 = pUser.get("%LEVEL1");
                        SetPropertyValue("MAP_SYS_USERLEVEL1", userLevel1);

                        Object userLevel2 = pUser.get("%LEVEL2");
                        SetPropertyValue("MAP_SYS_USERLEVEL2", userLevel2);

                        Object userLevel3 = pUser.get("%LEVEL3");
                        SetPropertyValue("MAP_SYS_USERLEVEL3", userLevel3);
                        bUserIsAdmin = ObjUtils.IsNumeric(userLevel3) && NumberUtils.SafeToLong(userLevel3) != 0;

                        Object rights = pUser.get("DERECHOS");

                        // Rights whose low eight bits are all set mark an admin: 0x1FF masks to
                        // 0xFF, while 0x7F does not. A non-zero numeric level 3 also marks an
                        // admin.
                        if ((NumberUtils.SafeToLong(rights) & 0xFF) == 0xFF) {
                            bUserIsAdmin = true;
                        }

                        SetPropertyValue("MAP_SYS_DERECHOS", rights);

                        long longAdminState = bUserIsAdmin ? 1 : 0;
                        SetPropertyValue("MAP_SYS_USERISADMIN", new Long(longAdminState));

                    }
                }
            }
            getOwnerApp().OnLogon();
        }
    }

}
