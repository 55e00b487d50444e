// Stand-in for the host server's event API (implemented by EventAPIImpl).
package com.adventnet.nms.eventdb;

import java.rmi.RemoteException;

public interface EventAPI {

    void addEvent(InputEvent event) throws RemoteException;
}
