/*
 * Wraps a Ticket as a list item, exposing the ticket's table string as the order number and its
 * KDS status.
 */
package com.fenletor.gokds.object;

public class CallNo extends ListItem {
    Ticket ticket;

    public CallNo(Ticket ticket) {
        this.ticket=ticket;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public String getOrderNo() {
        return ticket.getTable();
    }
    public int getStatus() {
        return ticket.getKdsStatus();
    }

}
