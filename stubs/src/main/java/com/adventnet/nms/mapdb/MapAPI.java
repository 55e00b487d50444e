// Stand-in for the host server's map store API (registered as "MapAPI").
package com.adventnet.nms.mapdb;

public interface MapAPI {

    boolean doesTheMapExist(String mapName);

    void deleteMap(String mapName);

    void deleteSymbol(String mapName, String symbolName);
}
