/*
 * Answers a probe's configuration file request on module 13. The request names a file under
 * PureUtils.rootDir. The file is either read and returned with its DTD name and encoding, or, when
 * localUpdate is "true", written from the element the request carries. setRequest is the entry
 * point used by SPPNOCHandler's dispatch. Its answer is not returned to the caller but queued in
 * the region's session through sendDataToPeer. Every refusal, including a path outside rootDir, is
 * logged and becomes an answer instead of an exception.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Element;

/**
 * Configuration files for the probes (module 13): a download request is answered with a file under
 * the central root, an upload request (localUpdate="true") writes the file it carries there.
 */
public class NocDownloadHandler implements ModuleListener
{
    private static final int MODULE_ID = 13;
    /**
     * Captures the value of encoding="..." or encoding='...'; for encoding="ISO-8859-1" group 1 is
     * ISO-8859-1.
     */
    private static final Pattern ENCODING = Pattern.compile("encoding\\s*=\\s*[\"']([^\"']+)[\"']");

    private static final NocDownloadHandler INSTANCE = new NocDownloadHandler();

    private NocDownloadHandler()
    {
    }

    public static NocDownloadHandler getInstance()
    {
        return INSTANCE;
    }

    /**
     * request carries fileName, nocPath, probePath, destFileName, localUpdate, dtdName and
     * isLicenseDownload. The file is rootDir + nocPath + fileName and must lie under rootDir. A
     * refused request is answered with only fileName and message, so the probe writes nothing.
     */
    public DataObject processDownloadRequest(Element request)
    {
        String fileName = request.getAttribute("fileName");
        String path = request.getAttribute("nocPath") + fileName;
        XmlDocument doc = new XmlDocument();
        Element root = doc.createElement("DownloadResponse");
        doc.appendChild(root);
        Element answer = doc.createElement("Element");
        root.appendChild(answer);
        answer.setAttribute("fileName", fileName);
        try
        {
            File file = new File(PureUtils.rootDir + path);
            // Canonical paths resolve ".." before the prefix test, so a nocPath that climbs above
            // rootDir is refused. The trailing separator makes the test match a whole folder name,
            // not just a name prefix.
            String base = new File(PureUtils.rootDir).getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base))
            {
                throw new IOException("The file " + path + " is outside the Central Server folder");
            }
            if ("true".equals(request.getAttribute("localUpdate")))
            {
                // The uploaded content is the request's first child element. It is copied with
                // importNode into a fresh document, since a DOM node belongs to the document that
                // made it. Missing parent folders are made first, and an empty dtdName is passed
                // as null.
                Element content = XmlParseUtil.getFirstChild(request);
                if (content == null)
                {
                    throw new IOException("The upload of " + path + " carries no content");
                }
                XmlDocument out = new XmlDocument();
                out.appendChild(out.importNode(content, true));
                file.getParentFile().mkdirs();
                String dtdName = request.getAttribute("dtdName");
                XmlParseUtil.saveDocument(out, file, "UTF-8", dtdName.length() > 0 ? dtdName : null);
                answer.setAttribute("localUpdate", "true");
                answer.setAttribute("message", "Uploaded " + path);
            }
            else
            {
                // The file is parsed before any attribute is set, so a missing or unreadable file
                // is refused with a bare answer. A failure later, in getEncoding, leaves the
                // attributes already set beside the refusal message. An unset destFileName falls
                // back to fileName, and an unset isLicenseDownload to "false".
                Element content = XmlParseUtil.getXmlDocument(file, false);
                String dtdName = XmlParseUtil.getDTDName(file);
                String destFileName = request.getAttribute("destFileName");
                String isLicense = request.getAttribute("isLicenseDownload");
                answer.setAttribute("localUpdate", "false");
                answer.setAttribute("destFileName", destFileName.length() > 0 ? destFileName : fileName);
                answer.setAttribute("probePath", request.getAttribute("probePath"));
                answer.setAttribute("isLicenseDownload", isLicense.length() > 0 ? isLicense : "false");
                answer.setAttribute("dtdName", dtdName != null ? dtdName : "");
                answer.setAttribute("encoding", getEncoding(file));
                answer.setAttribute("message", "Downloaded " + path);
                answer.appendChild(doc.importNode(content, true));
            }
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.log("Request for " + path + " refused: " + e, 2);
            answer.setAttribute("localUpdate", "false");
            answer.setAttribute("message", "Request for " + path + " refused: " + e.getMessage());
        }
        DataObject data = DataObjectUtil.getDataObject(root);
        data.setNotificationType(MODULE_ID);
        return data;
    }

    /**
     * The encoding of the file's XML declaration, UTF-8 when it names none.
     */
    private static String getEncoding(File file) throws IOException
    {
        byte[] head = new byte[200];
        int n;
        try (InputStream in = new FileInputStream(file))
        {
            // read returns -1 on an empty file, and clamping it to 0 keeps the String length
            // valid. ISO-8859-1 maps each byte to one char, so the ASCII declaration reads the
            // same whatever the file's encoding.
            n = Math.max(in.read(head), 0);
        }
        String text = new String(head, 0, n, StandardCharsets.ISO_8859_1);
        // Only text before the first "?>" is searched, so an encoding attribute later in the
        // document is ignored. No "?>" in the first 200 bytes gives UTF-8.
        int end = text.indexOf("?>");
        Matcher m = ENCODING.matcher(end < 0 ? "" : text.substring(0, end));
        return m.find() ? m.group(1) : "UTF-8";
    }

    /**
     * A buffered request (priority 1) is answered on module 13 at the probe's next read.
     */
    public void setRequest(DataObject dataObject)
    {
        // Only data type 1 with a first child element is answered; anything else is ignored
        // without a log. With checkContact false, the answer is queued whenever the region has a
        // session.
        Element request = XmlParseUtil.getFirstChild(dataObject.getElementData());
        if (dataObject.getDataType() == 1 && request != null)
        {
            SPPNOCHandler.getInstance().sendDataToPeer(dataObject.getRegionID(), processDownloadRequest(request), MODULE_ID);
        }
    }

    public int getModuleID()
    {
        return MODULE_ID;
    }

    public void shutDown()
    {
        // Only removes the listener. The instance is static and final, and a new SPPNOCHandler
        // registers it again in its constructor.
        SPPNOCHandler.getInstance().deRegister(MODULE_ID);
    }
}
