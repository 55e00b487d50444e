package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Properties;

/**
 * A transport between a probe and the central server. The implementation class is named by
 * MainProps InitImpl in CommunicationInfo.xml and made with its public no-argument constructor.
 */
public interface SPPCommInitIfc
{
    public void init(Properties props) throws CommunicationException;

    public SPPRegionalCommIfc open(Properties props) throws CommunicationException;

    public void shutdown() throws CommunicationException;
}
