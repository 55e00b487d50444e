package com.me.opmanager.extranet.remote.communication.di.probe;

import java.util.Map;
import java.util.Properties;

public class RegionalLicenseListener
{
    public static RegionalLicenseListener getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getLicenseCount(int requestType, Properties extra)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map<String, Integer> getLicenseCountDetails(int requestType, Properties extra)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
