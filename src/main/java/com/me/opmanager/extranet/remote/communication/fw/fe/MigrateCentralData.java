/*
 * Stores a migration backup zip that a probe posts to the central server. doPost accepts only the
 * operation downloadFileFromProbe with a zipFileName that isPlainName approves. It then copies the
 * request body to that name, with .zip added, in the migration folder under PureUtils.rootDir.
 */
package com.me.opmanager.extranet.remote.communication.fw.fe;

import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receives a probe's migration backup: for operation=downloadFileFromProbe the posted zip is
 * stored as migration/<zipFileName>.zip under the root.
 */
public class MigrateCentralData extends HttpServlet {
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String operation = request.getParameter("operation"); //NO I18N
        String zipFileName = request.getParameter("zipFileName"); //NO I18N
        // Any other request is logged and answered with status 400, and nothing is written.
        if (!"downloadFileFromProbe".equals(operation) || !isPlainName(zipFileName)) { //NO I18N
            DistributedLogManager.DISTERR.log("Migration request refused : operation " + operation + ", zipFileName " + zipFileName, 2); //NO I18N
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        File dir = new File(PureUtils.rootDir + "migration"); //NO I18N
        // mkdirs creates the folder when it is missing and does nothing when it already exists.
        dir.mkdirs();
        // Example: zipFileName probe1 is stored as migration/probe1.zip, and FileOutputStream
        // overwrites an existing file of that name.
        File zipFile = new File(dir, zipFileName + ".zip"); //NO I18N
        InputStream in = request.getInputStream();
        OutputStream out = new FileOutputStream(zipFile);
        try {
            // transferTo copies the posted body through to its end.
            in.transferTo(out);
        } finally {
            out.close();
        }
        DistributedLogManager.DISTOUT.log("Migration data received : " + zipFile, 2); //NO I18N
    }

    private static boolean isPlainName(String name) {
        // Rejecting ".", "..", slashes, backslashes and colons keeps the file inside the migration
        // folder; for example, "../conf" and "C:x" are refused.
        return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') == -1 && name.indexOf('\\') == -1 && name.indexOf(':') == -1;
    }
}
