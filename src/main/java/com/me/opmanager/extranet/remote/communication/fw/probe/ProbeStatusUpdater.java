/*
 * Sends a periodic status message to the central server as module 16 data, from a singleton that
 * owns a one-thread scheduler. Creating the instance reads the interval and schedules the first
 * run five seconds later. Each run then reschedules itself, so updates continue until shutDown
 * stops the scheduler and drops the singleton.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.management.scheduler.Scheduler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.Properties;

import org.w3c.dom.Element;

public class ProbeStatusUpdater implements Runnable
{
    /**
     * Interval in seconds; the default of 60 is replaced in initialize and by setStatusUpdateTime.
     */
    private int statusUpdateTime = 60;

    private boolean shutdown = false;
    
    Scheduler scheduler=null;

    private static ProbeStatusUpdater statusUpdater = null;

    private ProbeStatusUpdater()
    {
        initialize();
    }

    public static synchronized  ProbeStatusUpdater getInstance()
    {
        if(statusUpdater == null)
        {
            statusUpdater = new ProbeStatusUpdater();
        }
    return statusUpdater;
    }

    private void initialize()
    {

       statusUpdateTime = NmsWrapperUtil.getProbeStatusUpdateInterval();
        try
        {
            scheduler=Scheduler.createScheduler("probeStatusUpdater", 1);
            scheduler.start();
            scheduler.scheduleTask(this, System.currentTimeMillis() + 5000L);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
    }

    public void run()
    {
        try
        {
            // Rescheduling sits in finally, so a failed send does not stop later updates. For
            // example, an interval of 60 places the next run 60000 ms after this one ends.
            NOCServerCommAPI.getInstance().sendData(createStatusRequest() ,16,0);
        }
        finally
        {
            // Reschedule the next status update
            scheduler.scheduleTask(this, System.currentTimeMillis() + statusUpdateTime*1000);
        }
    }

    private DataObject createStatusRequest()
    {
        Properties prop = new Properties();
        prop.put("RegionID",NOCServerCommAPI.getInstance().getRegionID());
        prop.put("ProbeStatusUpdate", "true");
        // Reports the current interval in seconds and the probe's clock in milliseconds.
        prop.put("UpdatePollInterval",Integer.toString(statusUpdateTime));
        prop.put("regionCurrentTime" , String.valueOf(System.currentTimeMillis()));
        Element sendElt = XmlParseUtil.createNodeFromProperties(prop, "Status");
        Element element = XmlParseUtil.createDocElement(sendElt);
        return DataObjectUtil.getDataObject(element);
    }

    public void setStatusUpdateTime(int interval)
    {
        // Takes effect at the next reschedule, because the already pending task keeps its time.
        statusUpdateTime = interval;
    }

    public void shutDown()
    {
        shutdown = true;
        try
        {
            if(scheduler != null)
            {
                scheduler.stopThis();
                scheduler.cleanUp();
            }
        }
        catch(Exception ex)
        {

        }
        // Clearing the singleton lets a later getInstance build a fresh updater with a new
        // scheduler.
        statusUpdater = null;
    }

}
