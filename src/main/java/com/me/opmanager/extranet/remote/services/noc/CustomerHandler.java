package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Customers of the central server (table CustomerInfo) and the regions each one owns (table
 * CustomerToRegionalServerMap). A customer and a region never share a name.
 */
public class CustomerHandler
{
    private static CustomerHandler instance = null;

    private CustomerHandler()
    {
    }

    public static synchronized CustomerHandler getInstance()
    {
        if (instance == null)
        {
            instance = new CustomerHandler();
        }
        return instance;
    }

    /**
     * A customer name is valid when no region has it.
     */
    public boolean isValidCustomer(String customerName)
    {
        return query("select NAME from RegionalServerInfo where NAME = ?", customerName) == null;
    }

    /**
     * A region name is valid when no customer has it.
     */
    public boolean isValidRegion(String regionName)
    {
        return !doesCustomerExist(regionName);
    }

    /**
     * Maps the region to its customer and authorizes the region under the customer.
     */
    public void addCustomerToRegionalServerMap(long moID, long customerID)
    {
        update("insert into CustomerToRegionalServerMap (CUSTOMERID, MOID) values (?, ?)", customerID, moID);
        String region = query("select NAME from ManagedObject where MOID = ?", moID);
        String customer = query("select CUSTOMERNAME from CustomerInfo where CUSTOMERID = ?", customerID);
        DistributedNocUtil.getInstance().authorizeNode(region, customer, false);
    }

    public boolean doesCustomerExist(String customerName)
    {
        return query("select CUSTOMERID from CustomerInfo where CUSTOMERNAME = ?", customerName) != null;
    }

    /**
     * Stores the customer under the next free ID (CustomerName, Organisation, ContactPerson and
     * ContactEmail of customerInfo), authorizes its node and returns the ID.
     */
    public synchronized long addCustomer(String customerName, Properties customerInfo)
    {
        String max = query("select max(CUSTOMERID) from CustomerInfo");
        long customerID = (max == null) ? 1 : Long.parseLong(max) + 1;
        update("insert into CustomerInfo (CUSTOMERID, CUSTOMERNAME, ORGANISATION, CONTACTPERSON, CONTACTEMAIL) values (?, ?, ?, ?, ?)",
                customerID, customerName, customerInfo.getProperty("Organisation"),
                customerInfo.getProperty("ContactPerson"), customerInfo.getProperty("ContactEmail"));
        DistributedNocUtil.getInstance().authorizeNode(customerName, null, true);
        return customerID;
    }

    /**
     * CustomerID, CustomerName and those of Organisation, ContactPerson and ContactEmail that are
     * set; null for an unknown customer.
     */
    public Properties getCustomerInfo(String customerName)
    {
        try
        {
            PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(
                    "select CUSTOMERID, CUSTOMERNAME, ORGANISATION, CONTACTPERSON, CONTACTEMAIL from CustomerInfo where CUSTOMERNAME = ?");
            try
            {
                ps.setString(1, customerName);
                ResultSet rs = ps.executeQuery();
                if (!rs.next())
                {
                    return null;
                }
                Properties info = new Properties();
                info.setProperty("CustomerID", String.valueOf(rs.getLong(1)));
                String[] keys = {"CustomerName", "Organisation", "ContactPerson", "ContactEmail"};
                for (int i = 0; i < keys.length; i++)
                {
                    if (rs.getString(i + 2) != null)
                    {
                        info.setProperty(keys[i], rs.getString(i + 2));
                    }
                }
                return info;
            }
            finally
            {
                ps.close();
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Cannot read customer " + customerName, e);
        }
    }

    /**
     * The name of the customer the region is mapped to, or null.
     */
    public String getCustomerForRegion(String regionID)
    {
        return query("select ci.CUSTOMERNAME from CustomerInfo ci, CustomerToRegionalServerMap map, ManagedObject mo"
                + " where ci.CUSTOMERID = map.CUSTOMERID and map.MOID = mo.MOID and mo.NAME = ?", regionID);
    }

    /**
     * The first column of the first row, or null.
     */
    private static String query(String sql, Object... params)
    {
        try
        {
            PreparedStatement ps = prepare(sql, params);
            try
            {
                ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getString(1) : null;
            }
            finally
            {
                ps.close();
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Query failed : " + sql, e);
        }
    }

    private static void update(String sql, Object... params)
    {
        try
        {
            PreparedStatement ps = prepare(sql, params);
            try
            {
                ps.executeUpdate();
            }
            finally
            {
                ps.close();
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Update failed : " + sql, e);
        }
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException
    {
        PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++)
        {
            if (params[i] instanceof String || params[i] == null)
            {
                ps.setString(i + 1, (String) params[i]);
            }
            else
            {
                ps.setLong(i + 1, ((Long) params[i]).longValue());
            }
        }
        return ps;
    }
}
