/*
 * The technical user of the NAV Online Invoice service, read once from the properties login,
 * password, taxnumber, signaturekey and exchangekey.
 */
package com.renvidor.navonline;

import java.util.Properties;

public class UserKeyData {
    private final String login;
    private final String password;
    private final String taxnumber;
    private final String signaturekey;
    private final String exchangekey;

    /**
     * Constructor reading the user keys
     * @param pProp properties holding the technical user
     */
    public UserKeyData(Properties pProp) {
        login = pProp.getProperty("login", "");
        password = pProp.getProperty("password", "");
        taxnumber = pProp.getProperty("taxnumber", "");
        signaturekey = pProp.getProperty("signaturekey", "");
        exchangekey = pProp.getProperty("exchangekey", "");
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getTaxnumber() {
        return taxnumber;
    }

    public String getSignaturekey() {
        return signaturekey;
    }

    public String getExchangekey() {
        return exchangekey;
    }
}
