// Stand-in for the host server's topology action listener type (registered with TopoAPI; no events are sent).
package com.adventnet.nms.topodb;

public interface TopoActionListener {
}
