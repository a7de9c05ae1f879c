package com.melvitix.pe.service.comm.tuxedo.jolt;

import java.util.Properties;

/**
 * Holds the Jolt connection settings read from JoltConfigure.properties at the classpath root.
 */
public class JoltConfig {
    String username;

    String userPasswd;

    String appPasswd;

    String userRole;

    String appAddress;
    
    String serviceName;
    
    String serviceParaName;

    JoltConfig() {
        loadConfigure();
    }
    
    public void loadConfigure(){
        Properties p = new Properties();
        try {
            // If the resource is missing or unreadable, the error is only printed and every field
            // below ends up null.
            p.load(this.getClass().getResourceAsStream("/JoltConfigure.properties"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        username = p.getProperty("USERNAME");
        userPasswd = p.getProperty("USERPASSWD");
        appPasswd = p.getProperty("APPPASSWD");
        userRole = p.getProperty("USERROLE");
        appAddress = p.getProperty("APPADDRESS");
        serviceName = p.getProperty("SERVICENAME");
        serviceParaName = p.getProperty("SERVICEPARANAME");
    }

}
