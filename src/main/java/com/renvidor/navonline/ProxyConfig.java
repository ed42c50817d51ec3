/*
 * HTTP proxy settings for the calls to the NAV service: whether a proxy is used, its protocol, host
 * and port, and whether the proxy gets user credentials. Switches build it, properties update it.
 */
package com.renvidor.navonline;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Port and flags are kept as given, with no checks. When httpuseproxy is true, postMessage parses
 * the port with Integer.parseInt, so a port that is not a number fails at send time rather than
 * here.
 */
public class ProxyConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyConfig.class);

    /**
     * When false, postMessage ignores every other field and connects without a proxy.
     */
    private boolean httpuseproxy;
    /**
     * Read only when httpuseproxy is true. Then user and password go into a credentials provider
     * that is scoped to the proxy host and port.
     */
    private boolean httpuseproxyuser;
    /**
     * Passed as the scheme of the proxy HttpHost, for example http.
     */
    private String httpproxyprotocol;
    private String httpproxyhost;
    private String httpproxyport;
    private String httpproxyuser;
    /**
     * May be null; the token test builds a config with a null password and proxy use off.
     */
    private String httpproxypassword;

    public ProxyConfig(boolean httpuseproxy, boolean httpuseproxyuser, String httpproxyprotocol, String httpproxyhost,
                       String httpproxyport, String httpproxyuser, String httpproxypassword) {
        this.httpuseproxy = httpuseproxy;
        this.httpuseproxyuser = httpuseproxyuser;
        this.httpproxyprotocol = httpproxyprotocol;
        this.httpproxyhost = httpproxyhost;
        this.httpproxyport = httpproxyport;
        this.httpproxyuser = httpproxyuser;
        this.httpproxypassword = httpproxypassword;
    }

    public boolean isHttpuseproxy() {
        return httpuseproxy;
    }

    /**
     * Returns upper-case TRUE or FALSE, not the lower-case text of Boolean.toString.
     */
    public String getHttpuseproxyString() {
        return httpuseproxy ? "TRUE" : "FALSE";
    }

    public void setHttpuseproxy(boolean httpuseproxy) {
        this.httpuseproxy = httpuseproxy;
    }

    public boolean isHttpuseproxyuser() {
        return httpuseproxyuser;
    }

    /**
     * Upper-case like getHttpuseproxyString.
     */
    public String getHttpuseproxyuserString() {
        return httpuseproxyuser ? "TRUE" : "FALSE";
    }

    public void setHttpuseproxyuser(boolean httpuseproxyuser) {
        this.httpuseproxyuser = httpuseproxyuser;
    }

    public String getHttpproxyprotocol() {
        return httpproxyprotocol;
    }

    public void setHttpproxyprotocol(String httpproxyprotocol) {
        this.httpproxyprotocol = httpproxyprotocol;
    }

    public String getHttpproxyhost() {
        return httpproxyhost;
    }

    public void setHttpproxyhost(String httpproxyhost) {
        this.httpproxyhost = httpproxyhost;
    }

    public String getHttpproxyport() {
        return httpproxyport;
    }

    public void setHttpproxyport(String httpproxyport) {
        this.httpproxyport = httpproxyport;
    }

    public String getHttpproxyuser() {
        return httpproxyuser;
    }

    public void setHttpproxyuser(String httpproxyuser) {
        this.httpproxyuser = httpproxyuser;
    }

    public String getHttpproxypassword() {
        return httpproxypassword;
    }

    public void setHttpproxypassword(String httpproxypassword) {
        this.httpproxypassword = httpproxypassword;
    }

    /**
     * Logs the settings at INFO level; the password is never written.
     */
    public void logProxyConfig() {
        // The port is logged as stored text, so a value that is not a number shows here unchanged.
        LOGGER.info("Proxy: use={}, protocol={}, host={}, port={}", httpuseproxy, httpproxyprotocol, httpproxyhost, httpproxyport);
        LOGGER.info("Proxy user: use={}, user={}, password=<suppressed>", httpuseproxyuser, httpproxyuser);
    }
}
