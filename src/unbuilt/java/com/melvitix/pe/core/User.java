/*
 * Describes a serializable user with a unique id kept apart from the user id, plus name, CIF
 * number, locale, role, client certificate, password and logout state. LoggingInterceptor puts
 * getUniqueId into the MDC as userId.
 */
package com.melvitix.pe.core;

import java.io.Serializable;
import java.util.Locale;

/**
 * Represents a user in the system. (people, corporation and etc.)
 * 
 * 
 */
public interface User extends Serializable {

    long serialVersionUID = 8018926778930829936L;

    String getUniqueId();

    void setUniqueId(String uniqueId);

    String getUserId();

    void setUserId(String userId);

    String getName();

    void setName(String name);

    String getCifNo();

    void setCifNo(String cifNo);

    Locale getLocale();

    void setLocale(Locale locale);

    Role getRole();

    void setRole(Role role);

    Object getClientCertificate();

    void setClientCertificate(Object o);

    String getPassword();

    void setPassword(String password);

    void logout();

    void setLogout(boolean isLogout);

    boolean isLogout();

}
