/*
 * Portal login record whose name maps to a portal enum: setPortal stores the constant's name, and
 * getPortal upper-cases the stored name, so "facebook" yields FACEBOOK.
 */
package pl.weltarix.lanrera.model.json;

import android.annotation.SuppressLint;

public class JPortalInformation {
    public String portalName;

    public String portalId;

    public String username;

    @SuppressLint("DefaultLocale")
    public EPortalType getPortal()
    {
        return EPortalType.valueOf(this.portalName.toUpperCase());
    }

    public void setPortal(EPortalType ePortalType)
    {
        this.portalName = ePortalType.toString();
    }

    public static enum EPortalType
    {
        FACEBOOK,
        LANRERA_SERVER
    }
}
