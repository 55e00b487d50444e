/*
 * Answers a GET with one Java-serialized Properties object holding the product name, read through
 * an UpdateManagerAPIImpl set up with the "conf" path and the root directory. When a build number
 * is known, the object also holds it, trimmed. Requests are refused with a ServletException unless
 * the server reports itself initialized. InitRMEProbe.isSUMNeeded requests this servlet by its
 * class path and compares the reply with its own product and build.
 */
package com.me.opmanager.extranet.remote.operations.server.fe;

import com.adventnet.nms.util.PureUtils;
import com.adventnet.tools.sum.common.api.UpdateManagerAPIImpl;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SumWrapperServlet extends HttpServlet
{

    public void doGet(HttpServletRequest servReq, HttpServletResponse servResp) throws ServletException
    {
        // Blocks until the web modules are started, so the initialized check below is not made
        // against a server still starting up.
        NmsWrapperUtil.waitTillWebNMSModulesAreStarted();
        if (!NmsWrapperUtil.isServerInitialized())
        {
            throw new ServletException("This is not a NOC Server, please configure your NOC Server Properly");
        }

        try
        {
            ObjectOutputStream oos = new ObjectOutputStream(servResp.getOutputStream());
            UpdateManagerAPIImpl update = new UpdateManagerAPIImpl();
            Properties p = new Properties();
            p.put("ConfPath", "conf");
            p.put("RootDir", PureUtils.rootDir);
            update.init(p);
            Properties props = new Properties();
            String productName = update.getProductName();
            props.setProperty("productName", productName);
            String buildNumber = NmsWrapperUtil.getBuildNumber();
            // A null build number simply leaves the key out; the reader then finds no buildNumber
            // and cannot treat the builds as equal.
            if (buildNumber != null)
            {
                props.setProperty("buildNumber", buildNumber.trim());
            }

            oos.writeObject(props);
            oos.flush();
            oos.close();
        }
        catch (IOException e)
        {
            // Stream errors are logged, not rethrown, so the client receives whatever bytes were
            // already written, possibly none.
            DistributedLogManager.DISTERR.fail("IOException occured while writing the stream", e);
        }
    }
}
