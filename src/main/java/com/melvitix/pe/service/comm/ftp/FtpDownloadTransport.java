/*
 * Downloads one remote file over FTP and returns its whole content as a byte array, through the
 * single submit method. The host, credentials and transfer options come from the setters and must
 * be set before submit is called. Each call opens its own FTPClient, connects, logs in, applies
 * the binary and passive options, retrieves the file into memory and then closes the connection in
 * the finally block. Every failure is reported as a CommunicationException whose message is a
 * fixed key.
 */
package com.melvitix.pe.service.comm.ftp;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpDownloadTransport implements Transport {
    /**
     * Map key that submit reads when it is given a Map; its value must be a String, or the cast in
     * submit throws ClassCastException.
     */
    public static final String REMOTE_FILE_NAME = "RemoteFileName";

    private String hostName;
    private String userName;
    private String password;
    private boolean binaryMode = false;
    private boolean passiveMode = false;
    private boolean logoutMode = false;

    protected Log log = LogFactory.getLog(getClass());

    public Object submit(Object data) throws CommunicationException {
        String remoteFileName;
        if (data instanceof String) {
            remoteFileName = (String) data;
        } else if (data instanceof byte[]) {
            // The bytes are decoded with the platform default charset, so a name in another
            // encoding can come out altered.
            remoteFileName = new String((byte[]) data);
        } else if (data instanceof Map) {
            // A Map without this key gives a null file name, which is passed on to retrieveFile
            // rather than rejected here.
            remoteFileName = (String) ((Map) data).get(REMOTE_FILE_NAME);
        } else {
            throw new CommunicationException("cannot_get_RemoteFileName");
        }

        FTPClient ftp = new FTPClient();
        boolean loginFlag = false;
        try {
            ftp.connect(hostName);
            int reply = ftp.getReplyCode();
            // A non-2xx greeting disconnects at once, so the finally block then finds the client
            // already closed and skips its own disconnect.
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
                throw new CommunicationException("ftpserver_refuse_connection");
            }

            if (!ftp.login(userName, password)) {
                throw new CommunicationException("ftpserver_refuse_login");
            }

            // Set only after a successful login, so the finally block never tries to log out of a
            // session that was never opened.
            loginFlag = true;

            if (log.isDebugEnabled()) {
                log.debug("Remote system is " + ftp.getSystemName());
            }

            // Applied after login and before the transfer; without it the client keeps its default
            // ASCII type, which can change line endings in the data.
            if (binaryMode) {
                ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
            }

            if (passiveMode) {
                ftp.enterLocalPassiveMode();
            }

            // The whole file is buffered in memory, so its size is limited by the heap.
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            if (!ftp.retrieveFile(remoteFileName, output)) {
                throw new CommunicationException("ftpserver_refuse_transfer");
            }

            return output.toByteArray();

        } catch (IOException e) {
            // Any IOException from connect, login, the system name query or the transfer ends up
            // here with the same message, with the cause attached.
            throw new CommunicationException("fail_to_connect_ftpserver:", e);
        } finally {
            // Cleanup errors are swallowed, so the byte array or the exception already on its way
            // out is the one the caller gets.
            try {
                if (logoutMode && loginFlag) {
                    try {
                        ftp.logout();
                    } catch (Exception e) {
                    }
                }

                if (ftp.isConnected()) {
                    ftp.disconnect();
                }
            } catch (IOException e) {
            }
        }
    }

    public void setBinaryMode(boolean binaryMode) {
        this.binaryMode = binaryMode;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassiveMode(boolean passiveMode) {
        this.passiveMode = passiveMode;
    }

    public void setLogoutMode(boolean logoutMode) {
        this.logoutMode = logoutMode;
    }
}
