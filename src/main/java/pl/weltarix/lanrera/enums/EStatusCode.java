/*
 * Status codes that each carry an integer value, with a lookup from that integer back to its
 * constant.
 */
package pl.weltarix.lanrera.enums;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public enum EStatusCode {

    NO_CODE(10000),//do not modify - number used only for correct methods operation

    FACEBOOK_FINALIZING(1511),
    FACEBOOK_LOGGEDIN(1512),
    FACEBOOK_SESSION_RESTORED(1513),
    SOCIAL_PORTAL_LOGGED_SUCCESFULL(1995),
    SOCIAL_PORTAL_LOGGED_ERROR(1996),
    SOCIAL_PORTAL_LOGIN_CANCELED(1997)
    ;

    public int val;

    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, EStatusCode> mIntToTypeMap = new HashMap<Integer, EStatusCode>();
    static {
        for (EStatusCode type : EStatusCode.values()) {
            mIntToTypeMap.put(type.val, type);
        }
    }

    private EStatusCode(int i) {
        val = i;
    }

    public static EStatusCode fromInt(int Num){
        EStatusCode retValue =  mIntToTypeMap.get(Num);

        // Example: fromInt(1512) returns FACEBOOK_LOGGEDIN and fromInt(42) returns NO_CODE, so
        // callers never get null.
        if (retValue == null)
            retValue = NO_CODE;

        return retValue;
    }

}
