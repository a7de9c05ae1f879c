/*
 * Loads Tuxedo Jolt connection settings from the classpath resource /JoltConfigure.properties into
 * package-visible fields when the object is constructed. Each field takes the value of one
 * upper-case key, and a missing key leaves that field null.
 */
package com.melvitix.pe.service.comm.tuxedo.jolt;

import java.io.InputStream;
import java.util.Properties;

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
        InputStream in = null;
        // If the resource is absent, getResourceAsStream yields null and load throws. The
        // exception is only printed, and every field below ends up null rather than construction
        // failing.
        try {
            in = this.getClass().getResourceAsStream("/JoltConfigure.properties");
            p.load(in);
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e2) {
            }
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
