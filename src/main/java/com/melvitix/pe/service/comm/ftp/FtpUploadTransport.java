/*
 * Uploads one stream's content to a named remote file over FTP, through the single submit method.
 * The input must be a Map holding both the remote file name and an InputStream, and both are
 * checked before any connection is made. The host, credentials and transfer options come from the
 * setters, and each call uses a fresh FTPClient that connects, logs in, applies the options,
 * stores the stream and disconnects in the finally block. Failures become a CommunicationException
 * carrying a fixed message key.
 */
package com.melvitix.pe.service.comm.ftp;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUploadTransport implements Transport {
    public static final String REMOTE_FILE_NAME = "RemoteFileName";
    /**
     * Map key for the content; its value must be an InputStream, and submit does not close that
     * stream, so the caller keeps ownership of it.
     */
    public static final String UPLOAD_CONTENT_STREAM = "UploadContentStream";

    private String hostName;
    private String userName;
    private String password;
    private boolean binaryMode = false;
    private boolean passiveMode = false;
    private boolean logoutMode = false;

    protected Log log = LogFactory.getLog(getClass());

    public Object submit(Object data) throws CommunicationException {
        String remoteFileName = null;
        InputStream uploadContentStream = null;

        // Any input that is not a Map leaves both values null, so it is rejected by the file name
        // check below.
        if (data instanceof Map) {
            remoteFileName = (String) ((Map) data).get(REMOTE_FILE_NAME);
            uploadContentStream = (InputStream) ((Map) data).get(UPLOAD_CONTENT_STREAM);
        }

        if (remoteFileName == null) {
            throw new CommunicationException("cannot_get_RemoteFileName");
        }

        if (uploadContentStream == null) {
            throw new CommunicationException("cannot_get_UploadContentStream");
        }

        FTPClient ftp = new FTPClient();
        boolean loginFlag = false;
        try {
            ftp.connect(hostName);
            int reply = ftp.getReplyCode();
            // On a non-2xx greeting the client is disconnected here, before the exception is
            // thrown, so the finally block skips its own disconnect.
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
                throw new CommunicationException("ftpserver_refuse_connection");
            }

            if (!ftp.login(userName, password)) {
                throw new CommunicationException("ftpserver_refuse_login");
            }

            // Logout in the finally block is attempted only once this flag is set, that is, after
            // a login that succeeded.
            loginFlag = true;

            if (log.isDebugEnabled()) {
                log.debug("Remote system is " + ftp.getSystemName());
            }

            if (binaryMode) {
                ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
            }

            if (passiveMode) {
                ftp.enterLocalPassiveMode();
            }

            // storeFile reads the stream to its end and returns false when the server rejects the
            // store.
            if (!ftp.storeFile(remoteFileName, uploadContentStream)) {
                throw new CommunicationException("ftpserver_refuse_store");
            }

            // Success returns null; the caller learns of failure only through an exception.
            return null;

        } catch (IOException e) {
            throw new CommunicationException("fail_to_connect_ftpserver", e);
        } finally {
            // Errors from logout and disconnect are swallowed so they cannot hide the result of
            // the store.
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
