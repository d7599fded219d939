/*
 * Holds the player's client certificate, client key and server CA bytes. The fields are not
 * assigned in this class; LVMediaPlayerHelper reads them only after passing the object to a native
 * call. Each getter writes its byte array to a fixed file name under AgentSettings.basePath,
 * overwriting any earlier file, and returns the path, so calling a getter has the side effect of
 * creating that file.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.AgentSettings;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

public class MediaPlayerSslData {
    private static final String SSL_PLAYER_CERT_FILENAME = "keyStore.crt";
    private static final String SSL_PLAYER_KEY_FILENAME = "keyStore.key";
    private static final String SSL_SERVER_CERT_AUTH_FILENAME = "trustStore.crt";
    private static final String TAG = "MediaPlayerSslData";
    byte[] _playerCertData;
    byte[] _playerKeyData;
    byte[] _serverCAData;

    /**
     * Any failure while opening, writing or closing is logged and rethrown as
     * IO_FILE_CREATION_FAILED with the full path in the message.
     */
    private void saveByteArrayData(byte[] buffer, String fileName, boolean append) {
        try {
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fileName, append));
            out.write(buffer);
            out.flush();
            out.close();
        } catch (Exception e) {
            AgentSettings.log(TAG, "Unexpected error " + e.toString());
            e.printStackTrace();
            throw new DRMAgentException("Error saving bytes in file " + fileName, DRMError.IO_FILE_CREATION_FAILED);
        }
    }

    /**
     * DRMAgentException is unchecked, so the one thrown by saveByteArrayData is caught here too
     * and replaced by a new one naming only the bare file name.
     */
    private String setSslFilePath(String filename, byte[] fileData) {
        try {
            String strPath = AgentSettings.basePath + filename;
            saveByteArrayData(fileData, strPath, false);
            return strPath;
        } catch (Exception e) {
            AgentSettings.log(TAG, "Unexpected error " + e.toString());
            e.printStackTrace();
            throw new DRMAgentException("Error setting path of SSL file " + filename, DRMError.IO_FILE_CREATION_FAILED);
        }
    }

    String getSslServerCAPath() {
        return setSslFilePath(SSL_SERVER_CERT_AUTH_FILENAME, _serverCAData);
    }

    String getSslPlayerKeyPath() {
        return setSslFilePath(SSL_PLAYER_KEY_FILENAME, _playerKeyData);
    }

    String getSslPlayerCertPath() {
        return setSslFilePath(SSL_PLAYER_CERT_FILENAME, _playerCertData);
    }
}
