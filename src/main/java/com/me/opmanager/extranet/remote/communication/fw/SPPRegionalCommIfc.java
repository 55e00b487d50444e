/*
 * Contract for a regional channel: initialize from properties, exchange DataObjects, post archive
 * files and shut down.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.File;
import java.util.Properties;

public interface SPPRegionalCommIfc {
    boolean initialize(Properties prop) throws CommunicationException;
    DataObject write(DataObject obj) throws CommunicationException;
    DataObject read() throws CommunicationException;
    void shutdown() throws CommunicationException;
    boolean postArchives(File archiveFile) throws CommunicationException;
}
