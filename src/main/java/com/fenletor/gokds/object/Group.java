/*
 * Collects dishes under one dish code and name, with a group number and a lock flag that only
 * turns on, and sums the quantities of the dishes it holds.
 */
package com.fenletor.gokds.object;

import java.util.ArrayList;
import java.util.List;

/**
 * Dishes of the same code shown as one row of the group list; groupNo -1 means not locked.
 */
public class Group extends ListItem {
    String dishCode;
    String name;
    long groupNo = -1;
    boolean locked = false;
    List<Dish> dishList = new ArrayList<>();

    public String getDishCode() {
        return dishCode;
    }

    public void setDishCode(String dishCode) {
        this.dishCode = dishCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(long groupNo) {
        this.groupNo = groupNo;
    }

    /**
     * No method here clears the flag, and groupNo is not touched, so locking and numbering are set
     * separately.
     */
    public void lockGroup() {
        locked = true;
    }

    public boolean isLocked() {
        return locked;
    }

    public void addDish(Dish dish) {
        dishList.add(dish);
    }

    public void removeDish(Dish dish) {
        dishList.remove(dish);
    }

    /**
     * Returns the live list, so a caller's changes alter the group and its quantity.
     */
    public List<Dish> getDishList() {
        return dishList;
    }

    /**
     * Total quantity of the group's dishes.
     */
    public int getQuantity() {
        // Dishes of quantity 2 and 3 give 5, and an empty group gives 0.
        int quantity = 0;
        for (Dish dish : dishList) {
            quantity += dish.getQuantity();
        }
        return quantity;
    }
}
