/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.ws.management.fileservice;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.filetransfer.client.FileTransferClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.ServerRuntime;

/** File transfer to the deployment manager: uploads land in the profile's staging folder. */
public final class FileTransferFactory {
    private FileTransferFactory() {
    }

    public static FileTransferClient getFileTransferClient(AdminClient client) {
        final File staging = new File(ServerRuntime.get().profile, "wstemp/staging");
        return new FileTransferClient() {
            public String getServerStagingLocation() {
                return staging.getPath();
            }

            public void uploadFile(File source, String target) throws IOException {
                staging.mkdirs();
                Files.copy(source.toPath(), new File(staging, target).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        };
    }
}
