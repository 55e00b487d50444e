// Stand-in for the host server's liveness servlet: says whether the server is starting, on standby or up.
package com.adventnet.nms.servlets;

import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.NmsUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConnectionCheckServlet extends HttpServlet {

    /** The token HTTPProbeCommInit.open() looks for on a central server's answer. */
    private static final String CENTRAL_MARKER = "OpManagerCentral";

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();
        if (!NmsUtil.webNMSModulesStarted) {
            out.println("Server is in Startup mode");
        } else if ("STANDBY".equals(FailOverUtil.getServerMode())) {
            out.println("Server is in Standby mode");
        } else if (NmsUtil.getServerRole() == 1) {
            out.println("Server Started Successfully " + CENTRAL_MARKER);
        } else {
            out.println("Server Started Successfully");
        }
        out.flush();
    }
}
