/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management.filetransfer.client;

import java.io.File;
import java.io.IOException;

public interface FileTransferClient {
    String getServerStagingLocation();

    void uploadFile(File source, String target) throws IOException;
}
