package com.me.opmanager.extranet.remote.services.noc;

import java.util.Properties;

public class CustomerHandler
{
    public static CustomerHandler getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isValidCustomer(String customerName)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isValidRegion(String regionName)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void addCustomerToRegionalServerMap(long moID, long customerID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean doesCustomerExist(String customerName)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public long addCustomer(String customerName, Properties customerInfo)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public Properties getCustomerInfo(String customerName)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getCustomerForRegion(String regionID)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
