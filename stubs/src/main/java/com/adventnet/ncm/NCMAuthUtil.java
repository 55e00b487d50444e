// Stand-in for the configuration-management add-on's tickets: not installed, issues no ticket.
package com.adventnet.ncm;

public class NCMAuthUtil {

    private static final NCMAuthUtil INSTANCE = new NCMAuthUtil();

    public static NCMAuthUtil getInstance() {
        return INSTANCE;
    }

    public String generateTicketId() {
        return null;
    }

    public void addTicket(String ticketId, String user, String role, String host) {
        System.out.println("Configuration management add-on is not installed; ticket not added");
    }
}
