/*
 * Holds one kitchen order: its id, table, sub-code, time string and status, plus lists of dishes
 * and modifier rows. replace merges an updated copy of the same order into this one, updating
 * matching dishes in place, dropping those whose quantity falls to zero and appending new ones.
 * Modifier rows are grouped by seq and round: getExistingModifierRow finds a row with room under
 * the preference limit, and getModifierList returns all rows for one line. The time helpers parse
 * the fixed-format time string into today's date so the earliest time is kept.
 */
package com.fenletor.gokds.object;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenletor.gokds.common.ConfigManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Ticket extends ListItem implements Serializable {

    public List<Dish> dishes = new ArrayList<>();
    public List<Modifier> modifiers = new ArrayList<>();
    String id;
    String table;
    String tableSubCode;
    String time;
    int timeStatus = 0;
    boolean tableOrder = true;
    /**
     * Stays -1 until set directly or copied by replace.
     */
    int kdsStatus = -1;

    public Ticket(String id, String table, String tableSubCode, String time, boolean tableOrder) {
        this.id = id;
        this.table = table;
        this.tableSubCode = tableSubCode;
        this.time = time;
        this.tableOrder = tableOrder;
    }

    /**
     * Header fields are overwritten by the incoming ticket while the id stays; dishes and
     * modifiers are merged.
     */
    public void replace(Ticket newTicket) {
        table = newTicket.getTable();
        tableSubCode = newTicket.getTableSubCode();
        time = newTicket.getTime();
        kdsStatus = newTicket.getKdsStatus();
        for (Dish newDish : newTicket.dishes) {
            boolean appendFlag = true;
            for (Dish curDish : dishes) {
                if (curDish.isSameDish(newDish)) {
                    appendFlag = false;
                    curDish.setQuantity(newDish.getQuantity());
                    curDish.setGroupNo(newDish.getGroupNo());
                    curDish.setStatus(newDish.getStatus());
                    // Removing inside the for-each works only because the loop breaks right after;
                    // continuing would throw ConcurrentModificationException.
                    if (curDish.getQuantity() <= 0) {
                        dishes.remove(curDish);
                    }
                    break;
                }
            }
            // An unmatched dish is appended only when its quantity is positive, so a zero-quantity
            // line for an unknown dish is ignored.
            if (appendFlag && newDish.getQuantity()>0) dishes.add(newDish);
        }
        for (Modifier newModifier : newTicket.modifiers) {
            boolean appendFlag = true;
            for (Modifier curModifier : modifiers) {
                // The ids are compared with matches, which acts as equality because
                // constructor-built ids like r1s2 hold only letters and digits; existing rows are
                // never updated or removed.
                if (curModifier.getId().matches(newModifier.getId())) {
                    appendFlag = false;
                    break;
                }
            }
            if (appendFlag) modifiers.add(newModifier);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTable() {
        return table;
    }

    public String getTableSubCode() {
        return tableSubCode;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        setTime(time,false);
    }

    public Date getTimeAsDate() {
        return getTimeAsDate(time);
    }
    /**
     * Reads the fixed positions 0-2, 3-5 and 6-8, so the time must look like 14:05:30. The result
     * is today's date at that clock time, keeping the current milliseconds.
     */
    public Date getTimeAsDate(String time) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0,2)));
        c.set(Calendar.MINUTE, Integer.parseInt(time.substring(3,5)));
        c.set(Calendar.SECOND, Integer.parseInt(time.substring(6,8)));
        return c.getTime();
    }

    public void setTime(String timeInput, boolean force) {
        // An empty stored time is always replaced. Otherwise the input wins only if it is earlier:
        // 12:10:00 replaces 12:30:00, but 12:45:00 does not unless force is true.
        boolean copyFlag = time.isEmpty();
        if (!copyFlag && getTimeAsDate(timeInput).before(getTimeAsDate())) copyFlag=true;
        if (copyFlag || force) time = timeInput;
    }

    public void addDish(Dish newDish) {
        dishes.add(newDish);
    }

    public void addModifier(Modifier newModifier) {
        modifiers.add(newModifier);
    }

    /**
     * Returns the first row for this seq and round that holds fewer names than the preference
     * limit, or null. With a limit of 3, a row already holding 3 names is skipped.
     */
    public Modifier getExistingModifierRow(Context context, int curSeq, int round) {
        SharedPreferences pref = context.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
        int maxModifiersPerLine = pref.getInt(ConfigManager.PREF_MAX_MODIFIERS_PER_LINE, ConfigManager.DEF_MAX_MODIFIERS_PER_LINE);
        Iterator <Modifier> iterator = modifiers.iterator();
        Modifier curModifier;

        while(iterator.hasNext()) {
            curModifier = iterator.next();
            if(curModifier.getSeq()==curSeq && curModifier.getRound()==round && curModifier.getNoOfModifiers() < maxModifiersPerLine) return curModifier;
        }

        return null;
    }

    public List<Modifier> getModifierList(int curSeq, int round) {
        List<Modifier> returnList = new ArrayList<>();

        Iterator <Modifier> iterator = modifiers.iterator();
        Modifier curModifier;

        while(iterator.hasNext()) {
            curModifier = iterator.next();
            if(curModifier.getSeq()==curSeq && curModifier.getRound()==round) returnList.add(curModifier);
        }

        return returnList;
    }

    public int getTimeStatus() {
        return timeStatus;
    }

    /**
     * Returns true only when the status actually changed; the context argument is not used.
     */
    public boolean setTimeStatus(Context context, int timeStatusIn) {
        boolean returnFlag = false;
        if (timeStatus != timeStatusIn) {
            timeStatus = timeStatusIn;
            returnFlag = true;
        }
        return returnFlag;
    }

    public boolean containsDish(Dish searchDish) {
        for (Dish curDish : dishes) {
            if (curDish.isSameDish(searchDish)) return true;
        }
        return false;
    }

    public boolean isTableOrder() {
        return tableOrder;
    }

    public void setTableOrder(boolean tableOrder) {
        this.tableOrder = tableOrder;
    }

    /**
     * Compares each later dish's topic, as a regex, with the first dish's topic; an empty ticket
     * or a single shared topic gives false.
     */
    public boolean hasMultiTopics() {
        String singleTopic = null;

        for (Dish curDish: dishes) {
            if (singleTopic == null) {
                singleTopic = curDish.getTopic();
            } else {
                if (!singleTopic.matches(curDish.getTopic())) return true;
            }
        }
        return false;
    }

    public boolean containsTopic(String topic) {
        for (Dish curDish: dishes) {
            if (curDish.getTopic().matches(topic)) return true;
        }
        return false;
    }

    public int getKdsStatus() {
        return kdsStatus;
    }

    public void setKdsStatus(int kdsStatus) {
        this.kdsStatus = kdsStatus;
    }

    /**
     * Every dish must be selected; an empty ticket counts as completed.
     */
    public boolean isAllItemsCompleted() {
        boolean isCompleted = true;
        for (Dish curDish: dishes) {
            if (!curDish.isSelected()) isCompleted = false;
        }
        return isCompleted;
    }

}
