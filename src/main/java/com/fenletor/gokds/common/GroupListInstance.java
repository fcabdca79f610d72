/*
 * Builds the list of kitchen display items shown in a ListView, in one of two modes chosen by
 * KDSHelper.instance.updateListMode, and keeps it in one shared instance. In normal mode, dishes
 * without modifiers from TicketListInstance's tickets are merged into groups by code and group
 * number up to a configured quantity cap. Locked groups then come first, by ascending group
 * number, ahead of unlocked ones. In call-number mode, tickets become CallNo items shown one page
 * at a time, and prevPage and nextPage move pageStartPos and rerun setList. The two-argument
 * getInstance must run before setList, since setList reads activity and listView.
 */
package com.fenletor.gokds.common;

import android.content.SharedPreferences;
import android.widget.ListView;

import com.fenletor.gokds.adapter.GroupAdapter;
import com.fenletor.gokds.object.CallNo;
import com.fenletor.gokds.object.Dish;
import com.fenletor.gokds.object.Group;
import com.fenletor.gokds.object.ListItem;
import com.fenletor.gokds.object.Ticket;
import com.fenletor.gokds.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class GroupListInstance
{
    private static GroupListInstance instance = null;

    /**
     * Groups being built by setList; getGroupFromDish searches only this list, not groupList.
     */
    ArrayList<ListItem> tempGroupList = new ArrayList<>();
    ArrayList<ListItem> groupList = new ArrayList<>();
    ArrayList<ListItem> callNoList = new ArrayList<>();

    MainActivity activity;
    ListView listView;

    /**
     * Index into callNoList of the first item on the current page.
     */
    int pageStartPos;
    /**
     * Written only by the call-number branch of setList; prevPage and nextPage move only while
     * these are false.
     */
    boolean listStart = true;
    boolean listEnd = true;

    public static GroupListInstance getInstance()
    {
        if(instance == null)
            instance = new GroupListInstance();

        return instance;
    }

    /**
     * Rebinds the shared instance to a new activity and list view and resets paging to the first
     * page.
     */
    public static GroupListInstance getInstance(MainActivity _activity, ListView _listView)
    {
        if(instance == null)
            instance = new GroupListInstance();

        instance.activity = _activity;
        instance.listView = _listView;
        instance.pageStartPos = 0;

        return instance;
    }

    public void setList()
    {
        SharedPreferences pref = activity.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);

        int numPerList = pref.getInt(ConfigManager.PREF_NUM_PER_GROUP_LIST, ConfigManager.DEF_NUM_PER_GROUP_LIST);

        if(KDSHelper.instance.updateListMode == KDSHelper.UPDATELIST_MODE_NORMAL)
        {
            // group dish by code and group no
            ArrayList<Ticket> ticketList = TicketListInstance.getInstance().getTicketList();
            // Replaced on each call with new Group objects, so no dish is counted twice across
            // refreshes.
            tempGroupList = new ArrayList<>();

            for(Ticket ticket : ticketList)
            {
                for(Dish dish : ticket.dishes)
                {
                    // Dishes whose getModifierCount() is above zero are never grouped.
                    if(dish.getModifierCount() <= 0)
                    {
                        boolean exist = true;
                        Group group = getGroupFromDish(dish);
                        if(group == null)
                        {
                            exist = false;
                            group = new Group();
                            group.setDishCode(dish.getCode());
                            group.setName(dish.getName());
                            group.setGroupNo(dish.getGroupNo());

                            // A dish with a group number other than -1 locks its new group, so
                            // setGroupList sorts that group ahead of the unlocked ones.
                            if(dish.getGroupNo() != -1)
                                group.lockGroup();
                        }
                        group.addDish(dish);

                        if(!exist)
                            tempGroupList.add(group);
                    }
                }
            }

            setGroupList();
            listView.setAdapter(new GroupAdapter(groupList, activity));
        }
        else if(KDSHelper.instance.updateListMode == KDSHelper.UPDATELIST_MODE_CALLNO)
        {
            // group dish by callno
            ArrayList<Ticket> ticketList = TicketListInstance.getInstance().getTicketList();

            callNoList = new ArrayList<>();
            for(Ticket ticket : ticketList)
            {
                CallNo callNo = new CallNo(ticket);
                // only call numbers with status 2 or 3 are listed
                if(callNo.getStatus() == 2 || callNo.getStatus() == 3)
                {
                    // Inserting at index 0 reverses ticket order, so the last qualifying ticket is
                    // listed first.
                    callNoList.add(0, callNo);
                }
            }

            // A list that shrank below the page start goes back to its last page.
            while (pageStartPos > 0 && pageStartPos >= callNoList.size())
                pageStartPos = Math.max(0, pageStartPos - numPerList);
            // Example: with 10 items, numPerList 4 and pageStartPos 8, lastPos is min(12, 10) =
            // 10, so listEnd is true and the page shows items 8 and 9.
            int lastPos = Math.min(pageStartPos + numPerList, callNoList.size());

            if(lastPos == callNoList.size())
                listEnd = true;
            else
                listEnd = false;

            // True only on the first page, when pageStartPos is below numPerList.
            if(pageStartPos >= numPerList)
                listStart = false;
            else
                listStart = true;

            // subList is a view backed by callNoList, which stays unchanged until the next setList
            // replaces it.
            List<ListItem> tempCallNoList = callNoList.subList(pageStartPos, lastPos);
            listView.setAdapter(new GroupAdapter(tempCallNoList, activity));

            activity.refreshGroupNavigateButton();
        }
        else
        {
            listView.setAdapter(null);
        }
    }

    /**
     * Locked groups are placed by insertion at the first strictly larger group number, so groups
     * with equal numbers keep their arrival order. Unlocked groups, those with group number -1,
     * follow in their original order.
     */
    public void setGroupList()
    {
        ArrayList<ListItem> lockedGroups = new ArrayList<>();
        ArrayList<ListItem> unlockedGroups = new ArrayList<>();

        for (ListItem item : tempGroupList)
        {
            Group group = (Group) item;
            if (group.getGroupNo() == -1)
            {
                unlockedGroups.add(group);
            }
            else
            {
                boolean inserted = false;
                for (int i = 0; i < lockedGroups.size(); i++)
                {
                    Group curGroup = (Group)lockedGroups.get(i);
                    if (group.getGroupNo() < curGroup.getGroupNo())
                    {
                        lockedGroups.add(i, group);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted)
                    lockedGroups.add(group);
            }
        }

        lockedGroups.addAll(unlockedGroups);
        groupList = lockedGroups;
    }

    /**
     * Returns the first built group with the dish's code and group number that can take the dish's
     * quantity without passing the configured maximum. It returns null if none can, so the caller
     * starts a new group. Example: with a maximum of 5, a group holding 4 and a dish of 2 gives 6,
     * so that group is skipped.
     */
    public Group getGroupFromDish(Dish dish)
    {
        SharedPreferences pref = activity.getSharedPreferences(
                ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
        int maxPerGroup = pref.getInt(ConfigManager.PREF_MAX_QUANTITY_PER_GROUP,
                ConfigManager.DEF_MAX_QUANTITY_PER_GROUP);

        String code = dish.getCode();
        long groupNo = dish.getGroupNo();

        for(ListItem item : tempGroupList)
        {
            Group group = (Group)item;
            int totalQty = group.getQuantity() + dish.getQuantity();

            if(group.getDishCode().equals(code) && group.getGroupNo() == groupNo && totalQty <= maxPerGroup)
            {
                return group;
            }
        }

        return null;
    }

    /**
     * Matches by reference identity, not equality. Returning right after the removal stops
     * iteration over the dish list just changed; setList then rebuilds everything from the
     * tickets.
     */
    public void deleteDishFromGroup(Dish selDish)
    {
        for(ListItem item : groupList)
        {
            Group group = (Group)item;

            for(Dish dish : group.getDishList())
            {
                if(dish == selDish)
                {
                    group.removeDish(dish);
                    setList();
                    return;
                }
            }
        }
    }

    public void prevPage()
    {
        SharedPreferences pref = activity.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
        int numPerList = pref.getInt(ConfigManager.PREF_NUM_PER_GROUP_LIST, ConfigManager.DEF_NUM_PER_GROUP_LIST);

        if(listStart == false)
        {
            // listStart is false only when the last setList found pageStartPos at least
            // numPerList.
            pageStartPos -= numPerList;
            setList();
        }
    }

    public void nextPage()
    {
        if(listEnd == false)
        {
            SharedPreferences pref = activity.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
            int numPerList = pref.getInt(ConfigManager.PREF_NUM_PER_GROUP_LIST, ConfigManager.DEF_NUM_PER_GROUP_LIST);

            // If the list has since shrunk, the loop in setList pulls pageStartPos back to the
            // last page.
            pageStartPos += numPerList;
            setList();
        }
    }

    public boolean isListStart()
    {
        return listStart;
    }

    public boolean isListEnd()
    {
        return listEnd;
    }
}
