/*
 * Backs a list view that shows at most a configured number of rows, each either a dish group or a
 * call-number ticket. Both the row limit and one-touch mode are read from the private preferences
 * once, in the constructor; settingsMode is read from the default preferences on every getView
 * call. Taps on a row do not change the list directly: they publish through MQTTUIMessenger or
 * call TicketListInstance, which are expected to change the data the list shows.
 */
package com.fenletor.gokds.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.fenletor.gokds.R;
import com.fenletor.gokds.common.ConfigManager;
import com.fenletor.gokds.common.TicketListInstance;
import com.fenletor.gokds.mqtt.MQTTUIMessenger;
import com.fenletor.gokds.object.CallNo;
import com.fenletor.gokds.object.Dish;
import com.fenletor.gokds.object.Group;
import com.fenletor.gokds.object.ListItem;
import com.fenletor.gokds.ui.MainActivity;

import java.util.List;

public class GroupAdapter extends BaseAdapter {

    /**
     * Mixed rows: getView checks each entry for Group or CallNo and lays it out to match, so any
     * other ListItem type gets an empty group layout.
     */
    List<ListItem> list;

    Activity mActivity;
    LayoutInflater mInflater;
    /**
     * Row cap from preferences; also divides the parent height in getView, so it must not be zero.
     */
    int numPerList;
    /**
     * When true, a tap dismisses a group at once instead of publishing a lock request first.
     */
    boolean groupOneTouchMode = false;

    public GroupAdapter(List<ListItem> list, Activity activity) {
        this.list = list;
        this.mActivity = activity;
        this.mInflater = activity.getLayoutInflater();
        SharedPreferences pref = mActivity.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
        this.numPerList = pref.getInt(ConfigManager.PREF_NUM_PER_GROUP_LIST, ConfigManager.DEF_NUM_PER_GROUP_LIST);
        groupOneTouchMode = pref.getBoolean(ConfigManager.PREF_GROUP_ONE_TOUCH, ConfigManager.DEF_GROUP_ONE_TOUCH);
    }

    @Override
    public int getCount() {
        // Caps the visible rows at numPerList: with 7 items and a cap of 4, only the first 4 items
        // are shown.
        return list.size() > numPerList ? numPerList : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.adapter_group, null);
        SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // The mode is stored as a string preference and parsed here; a value that is not a number
        // would make parseInt throw.
        int settingsMode = Integer.parseInt(defPref.getString(mActivity.getString(R.string.settings_mode), "1"));


        if (list.get(position) instanceof Group) {
            final Group group = (Group) list.get(position);

            ((TextView) view.findViewById(R.id.group_name)).setText(group.getName());
            ((TextView) view.findViewById(R.id.group_quantity)).setText("" + group.getQuantity());
            ((TextView) view.findViewById(R.id.group_time)).setText(earliestTime(group));

            // Group rows respond to taps only in mode 1; in any other mode they are display-only.
            if (settingsMode == 1) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while MainActivity reports actions as locked.
                        if (!((MainActivity) mActivity).isLockAction()) {
                            if (groupOneTouchMode) {
                                // This must run before the dismiss call below, because that call
                                // reads the group number which this step rewrites to 99.
                                prepareDismissGroup(group);
                            }

                            // Without one-touch mode a group is dismissed only if it is already
                            // locked; an unlocked group gets a lock request published instead.
                            if (group.isLocked() || groupOneTouchMode) {
                                TicketListInstance.getInstance().dismissItemsInGroup(group.getGroupNo());
                            } else {
                                MQTTUIMessenger.publishLockGroup(group);
                            }
                        }
                    }
                });

            }

            // Only locked groups get the adapter_background drawable; unlocked rows keep the
            // layout's default background.
            if (((Group) list.get(position)).isLocked()) {
                view.setBackgroundResource(R.drawable.adapter_background);
            }

        } else if (list.get(position) instanceof CallNo) {
            final CallNo item = (CallNo) list.get(position);
            // Call-number rows replace the group layout inflated above with their own layout.
            view = mInflater.inflate(R.layout.adapter_callno, null);

            ((TextView) view.findViewById(R.id.order_no)).setText(item.getOrderNo());
            Button callno_push = (Button) view.findViewById(R.id.callno_push);
            callno_push.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Push sends status 1, undo sends 0 and remove sends 2 for this ticket.
                    MQTTUIMessenger.publishChangeStatus(item.getTicket(), 1, false);
                }
            });

            Button callno_undo = (Button) view.findViewById(R.id.callno_undo);
            callno_undo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MQTTUIMessenger.publishChangeStatus(item.getTicket(), 0, false);
                }
            });

            Button callno_remove = (Button) view.findViewById(R.id.callno_remove);
            callno_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MQTTUIMessenger.publishChangeStatus(item.getTicket(), 2, false);
                }
            });

            Button callno_revert = (Button) view.findViewById(R.id.callno_revert);
            callno_revert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Revert sends status 1 from status 2 and status 0 from status 3; from any
                    // other status the tap sends nothing.
                    if (item.getStatus() == 2) {
                        MQTTUIMessenger.publishChangeStatus(item.getTicket(), 1, false);
                    } else if (item.getStatus() == 3) {
                        MQTTUIMessenger.publishChangeStatus(item.getTicket(), 0, false);
                    }
                }
            });


            // The status decides which buttons are shown: 0 shows only push; 1 shows undo and
            // remove on the timer1 colour; 2 or 3 shows only revert on the timer2 colour. Any
            // other status keeps the layout's default visibility and background.
            if (item.getStatus() == 0) {
                callno_push.setVisibility(View.VISIBLE);
                callno_undo.setVisibility(View.GONE);
                callno_remove.setVisibility(View.GONE);
                callno_revert.setVisibility(View.GONE);
            } else if (item.getStatus() == 1) {
                callno_push.setVisibility(View.GONE);
                callno_undo.setVisibility(View.VISIBLE);
                callno_remove.setVisibility(View.VISIBLE);
                callno_revert.setVisibility(View.GONE);
                view.findViewById(R.id.ticket_layout).setBackgroundResource(R.color.timer1);
            } else if (item.getStatus() == 2 || item.getStatus() == 3) {
                callno_push.setVisibility(View.GONE);
                callno_undo.setVisibility(View.GONE);
                callno_remove.setVisibility(View.GONE);
                callno_revert.setVisibility(View.VISIBLE);
                view.findViewById(R.id.ticket_layout).setBackgroundResource(R.color.timer2);
            }

        }


        // Share the list height evenly between the visible rows
        double height = Math.floor((parent.getHeight() - numPerList) / numPerList);
        // Both operands above are ints, so the division already truncates: a parent 1000 pixels
        // high with numPerList 4 gives (1000 - 4) / 4 = 249 pixels per row.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) height);
        view.setLayoutParams(params);

        return view;
    }

    private String earliestTime(Group group) {

        // Takes the time of the first dish's ticket, so the group's dish list must not be empty or
        // get(0) throws.
        return group.getDishList().get(0).getTicket().getTime();

    }

    private void prepareDismissGroup(Group group){
        // The group and each of its dishes get the same number 99, so the later dismiss-by-number
        // call matches all of them together.
        group.setGroupNo(99);
        for(Dish dish: group.getDishList()){
            dish.setGroupNo(99);
        }
    }

}
