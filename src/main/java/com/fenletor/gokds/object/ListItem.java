/*
 * Empty base class extended by Ticket, Dish, Modifier and CallNo.
 */
package com.fenletor.gokds.object;

public class ListItem {

    public ListItem() {
    }

}
