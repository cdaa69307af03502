/*
 * Holds one APN entry: two APN names, a user, a password and a MobileNetworkParameterSet.PdpType,
 * all null until set. DefaultApnConfigJsonConverter writes each non-null field under a key with
 * the same name and leaves null fields out.
 */
package coreservices.configuration.type;

import mitetec.telephony.MobileNetworkParameterSet;

public class DefaultApnConfigType {

    private String apn1;
    private String apn2;
    private String apnPassword;
    private String apnUser;
    /**
     * Stored in JSON by its constant name, so renaming a PdpType constant makes existing JSON with
     * the old name fail to parse.
     */
    private MobileNetworkParameterSet.PdpType pdpType;

    public String getApn1() {
        return apn1;
    }

    public void setApn1(String apn1) {
        this.apn1 = apn1;
    }

    public String getApn2() {
        return apn2;
    }

    public void setApn2(String apn2) {
        this.apn2 = apn2;
    }

    public String getApnPassword() {
        return apnPassword;
    }

    public void setApnPassword(String apnPassword) {
        this.apnPassword = apnPassword;
    }

    public String getApnUser() {
        return apnUser;
    }

    public void setApnUser(String apnUser) {
        this.apnUser = apnUser;
    }

    public MobileNetworkParameterSet.PdpType getPdpType() {
        return pdpType;
    }

    public void setPdpType(MobileNetworkParameterSet.PdpType pdpType) {
        this.pdpType = pdpType;
    }

    @Override
    public String toString() {
        return "DefaultApnConfigType{"
                + "apn1=" + apn1
                + ", apn2=" + apn2
                + ", apnPassword=" + apnPassword
                + ", apnUser=" + apnUser
                + ", pdpType=" + pdpType
                + '}';
    }
}
