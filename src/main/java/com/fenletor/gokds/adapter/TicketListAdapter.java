/*
 * Shows a page-sized window of the shared display queue from TicketListInstance in a list, binding
 * dish, ticket header, modifier and call-number rows to their own layouts. Several adapters can
 * read the same queue, each shifted by listPos, so every row index is (page + listPos) *
 * numPerList + position, and getCount, getItem and getView must keep that same arithmetic. getView
 * reads the settings mode on each bind to decide which tap handlers to attach. Those handlers
 * dismiss items through TicketListInstance or publish call-number status changes through
 * MQTTUIMessenger. changeBackground refreshes ticket time statuses before a ticket header is
 * coloured, and the highlight and page methods change state and then call notifyDataSetChanged so
 * the visible rows rebind.
 */
package com.fenletor.gokds.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletor.gokds.R;
import com.fenletor.gokds.common.AlertBuilder;
import com.fenletor.gokds.common.ConfigManager;
import com.fenletor.gokds.common.KDSHelper;
import com.fenletor.gokds.common.TicketListInstance;
import com.fenletor.gokds.mqtt.MQTTUIMessenger;
import com.fenletor.gokds.object.CallNo;
import com.fenletor.gokds.object.Dish;
import com.fenletor.gokds.object.ListItem;
import com.fenletor.gokds.object.Modifier;
import com.fenletor.gokds.object.Ticket;
import com.fenletor.gokds.ui.MainActivity;

import java.util.Date;
import java.util.List;

/**
 * Rows are recycled by view type through the tag holder classes below; a recycled view whose
 * holder class does not match the item type is discarded and inflated again.
 */
public class TicketListAdapter extends BaseAdapter {
    private final static String TAG = TicketListAdapter.class.getSimpleName();

    /**
     * Holder stored in the view's tag so rebinding a recycled dish row skips the findViewById
     * lookups; its class also marks which kind of row the view was built for.
     */
    private class DishViewItem {
        TextView dishName;
        TextView dishQuantity;
        RelativeLayout dishLayout;
        TextView categoryName;
        LinearLayout categoryLayout;
        View adapterBackground;
    }

    /**
     * Holds only the name because the modifier row reuses the dish layout; the other children it
     * hides are looked up again on each bind.
     */
    private class ModifierViewItem {
        TextView modifierName;
    }

    private class TicketViewItem {
        RelativeLayout ticketLayout;
        TextView ticketType;
        TextView ticketTable;
        TextView ticketTime;
    }

    /**
     * Holder for call-number rows; the four buttons are shown or hidden by the item's status in
     * getView.
     */
    private class CallNoViewItem {
        TextView callNoOrder;
        Button callNoPush;
        Button callNoUndo;
        Button callNoRemove;
        Button callNoRevert;
        RelativeLayout callNoLayout;
    }

    Activity mActivity;
    LayoutInflater mInflater;
    /**
     * Whatever getDisplayQueue returned at the last refreshList; every index in this adapter reads
     * from this reference.
     */
    List<ListItem> list;
    /**
     * Index of this adapter among lists that share the queue; its window starts listPos whole
     * pages of numPerList further into the queue.
     */
    int listPos;
    /**
     * Adapter row (not queue index) that gets the focus frame in getView; -1 matches no row.
     */
    int highlighted = -1;
    /**
     * Refreshed from TicketListInstance at the start of every getView; the click listeners read
     * this field when they fire, not when they were created.
     */
    boolean highlightMode = false;

    // Pagination
    int numPerList;
    /**
     * Page offset added to listPos when locating the window; changed only by nextPage, prevPage
     * and resetPage.
     */
    int page = 0;

    /**
     * refreshList must run here because list is null until then and getCount dereferences it.
     */
    public TicketListAdapter(Activity activity, int listPos) {
        this.mActivity = activity;
        this.mInflater = activity.getLayoutInflater();
        this.listPos = listPos;
        refreshList();

        // numPerList is read once, so a later change to this preference reaches row heights in
        // getView but not paging until a new adapter is built.
        SharedPreferences pref = activity.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
        numPerList = pref.getInt(ConfigManager.PREF_NUM_PER_TICKET_LIST, ConfigManager.DEF_NUM_PER_TICKET_LIST);
    }

    public void refreshList() {
        this.list = TicketListInstance.getInstance().getDisplayQueue();
    }

    @Override
    public int getCount() {
        // Rows left after skipping (page + listPos) windows, clamped to 0..numPerList. Example: 23
        // items, numPerList 5, listPos 1, page 2 gives 23 - 15 = 8, so 5 rows; listPos 3 gives 23
        // - 25 = -2, so 0 rows.
        return Math.min(Math.max(0, list.size() - (page + listPos) * numPerList), numPerList);
    }

    @Override
    public Object getItem(int position) {
        // Same index as getView's listPosition. Example: numPerList 5, page 1, listPos 1, position
        // 2 gives 5 + 2 + 5 = 12; a position past the list end throws IndexOutOfBoundsException.
        return list.get(numPerList * page + position + listPos * numPerList);
    }

    @Override
    public long getItemId(int position) {
        // The page term is not included, so a given row reports the same id on every page.
        return listPos * numPerList + position;
    }

    @Override
    public View getView(int position, View resource, ViewGroup container) {
        SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // The mode is stored as text in the default preferences with "1" when unset;
        // Integer.parseInt throws NumberFormatException if the stored text is not a number.
        int settingsMode = Integer.parseInt(defPref.getString(mActivity.getString(R.string.settings_mode), "1"));
        highlightMode = TicketListInstance.getInstance().getHighlightMode();

        // Example: numPerList 4, page 2, listPos 1, position 3 gives 8 + 3 + 4 = 15.
        int listPosition = numPerList * page + position + listPos * numPerList;

        // Returns null when the queue has shrunk below this row since getCount was last taken.
        if (listPosition >= list.size())
            return null;

        View view = resource;

        if (list.get(listPosition) instanceof Dish) {
            // Inflate DishViewItem
            DishViewItem viewItem = null;
            boolean reInflate = false;

            // A view recycled from another row type carries a different holder class in its tag,
            // so the cast fails and the flag forces a fresh layout.
            if (view != null) {
                try {
                    viewItem = (DishViewItem) view.getTag();
                } catch (ClassCastException cce) {
                    reInflate = true;
                    Log.i(TAG, "getView: Inflate ticket");
                }
            }

            if (view == null || reInflate) {
                // Inflated without a parent; the layout params are assigned at the end of getView.
                view = mInflater.inflate(R.layout.adapter_dish, null);

                viewItem = new DishViewItem();
                viewItem.dishName = (TextView) view.findViewById(R.id.dish_name);
                viewItem.dishQuantity = (TextView) view.findViewById(R.id.dish_quantity);
                viewItem.dishLayout = (RelativeLayout) view.findViewById(R.id.dish_layout);
                viewItem.categoryName = (TextView) view.findViewById(R.id.category_text);
                viewItem.categoryLayout = (LinearLayout) view.findViewById(R.id.category_layout);
                viewItem.adapterBackground = view.findViewById(R.id.item_background);

                view.setTag(viewItem);
            }

            // Declared final so the click listeners below capture this exact dish.
            final Dish item = (Dish) list.get(listPosition);
            viewItem.dishName.setText(item.getName());
            viewItem.dishQuantity.setText("" + item.getQuantity());
            viewItem.categoryName.setText(item.getCategory());

            // Bind to data based on Settings
            if (settingsMode == 1 || settingsMode == 3) {
                viewItem.dishLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps are ignored while the activity reports a locked action; the cast
                        // requires the adapter's activity to be a MainActivity.
                        if (!((MainActivity) mActivity).isLockAction()) {
                            TicketListInstance.getInstance().dismissItem(item, true);
                        }
                    }
                });
                viewItem.categoryLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!((MainActivity) mActivity).isLockAction()) {
                            TicketListInstance.getInstance().dismissCategory(item);
                        }
                    }
                });

                // Cleared here so a row that showed a mode 4 selection background does not keep it
                // after the mode changes.
                viewItem.adapterBackground.setBackgroundColor(Color.TRANSPARENT);
            } else if (settingsMode == 4) {
                viewItem.dishLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!((MainActivity) mActivity).isLockAction()) {
                            // Toggles the dish's selection and rebinds so the background check
                            // below redraws it.
                            item.toggleSelected();
                            notifyDataSetChanged();
                        }
                    }
                });

                if (item.isSelected())
                    viewItem.adapterBackground.setBackgroundResource(R.drawable.adapter_background);
                else
                    viewItem.adapterBackground.setBackgroundColor(Color.TRANSPARENT);
            }
        } else if (list.get(listPosition) instanceof Ticket) {
            // Inflate TicketViewItem
            TicketViewItem viewItem = null;
            boolean reInflate = false;

            if (view != null) {
                try {
                    viewItem = (TicketViewItem) view.getTag();
                } catch (ClassCastException cce) {
                    reInflate = true;
                    Log.i(TAG, "getView: Inflate ticket");
                }
            }

            if (view == null || reInflate) {
                view = mInflater.inflate(R.layout.adapter_ticket, null);

                viewItem = new TicketViewItem();
                viewItem.ticketLayout = (RelativeLayout) view.findViewById(R.id.ticket_layout);
                viewItem.ticketType = (TextView) view.findViewById(R.id.ticket_type);
                viewItem.ticketTable = (TextView) view.findViewById(R.id.ticket_table);
                viewItem.ticketTime = (TextView) view.findViewById(R.id.ticket_time);

                view.setTag(viewItem);
            }

            final Ticket item = (Ticket) list.get(listPosition);
            // Runs before getTimeStatus is read so the colour reflects current elapsed time; it
            // walks the whole queue, not only this ticket.
            changeBackground();
            // Highlighted tickets map time status 0/1/2 to blue/orange/red. Otherwise status 1 and
            // 2 take the timer colours and status 0 the plain header colour.
            if (highlightMode && TicketListInstance.getInstance().containsTicketInHighlightList(item)) {
                // Any other status on a highlighted ticket sets no background, so the row keeps
                // its previous one.
                if (item.getTimeStatus() == 0) {
                    viewItem.ticketLayout.setBackgroundResource(R.drawable.highlight_blue);
                } else if (item.getTimeStatus() == 1) {
                    viewItem.ticketLayout.setBackgroundResource(R.drawable.highlight_orange);
                } else if (item.getTimeStatus() == 2) {
                    viewItem.ticketLayout.setBackgroundResource(R.drawable.highlight_red);
                }
            } else {
                if (item.getTimeStatus() == 1) {
                    viewItem.ticketLayout.setBackgroundResource(R.color.timer1);
                } else if (item.getTimeStatus() == 2) {
                    viewItem.ticketLayout.setBackgroundResource(R.color.timer2);
                } else {
                    viewItem.ticketLayout.setBackgroundResource(R.color.timer0);
                }
            }

            // Dine-in tickets always show their label; other tickets hide it in call-number update
            // mode and show the take-away label otherwise.
            if (!item.isTableOrder()) {
                if (KDSHelper.instance.updateListMode == KDSHelper.UPDATELIST_MODE_CALLNO) {
                    viewItem.ticketType.setVisibility(View.GONE);
                }
                else {
                    viewItem.ticketType.setVisibility(View.VISIBLE);
                    viewItem.ticketType.setText(mActivity.getString(R.string.ticket_take_away));
                }
            } else {
                viewItem.ticketType.setVisibility(View.VISIBLE);
                viewItem.ticketType.setText(mActivity.getString(R.string.ticket_dine_in));
            }
            viewItem.ticketTable.setText(item.getTable());
            viewItem.ticketTime.setText(item.getTime());

            // Bind to data based on Settings
            if (settingsMode == 1 || settingsMode == 3) {
                // The listener is on the whole row, so tapping anywhere on the header dismisses
                // the ticket.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!((MainActivity) mActivity).isLockAction()) {
                            TicketListInstance.getInstance().dismissTicket(item, true);
                        }
                    }
                });
            }
        } else if (list.get(listPosition) instanceof Modifier) {
            // Inflate ModifierViewItem
            ModifierViewItem viewItem = null;
            boolean reInflate = false;

            if (view != null) {
                try {
                    viewItem = (ModifierViewItem) view.getTag();
                } catch (ClassCastException cce) {
                    reInflate = true;
                    Log.i(TAG, "getView: Inflate ticket");
                }
            }

            if (view == null || reInflate) {
                // Uses the dish layout but a ModifierViewItem tag, so a recycled dish row fails
                // the cast above and is inflated again.
                view = mInflater.inflate(R.layout.adapter_dish, null);

                viewItem = new ModifierViewItem();
                viewItem.modifierName = (TextView) view.findViewById(R.id.dish_name);

                view.setTag(viewItem);
            }

            final Modifier item = (Modifier) list.get(listPosition);
            viewItem.modifierName.setText(item.getName());
            // Hides the dish-only parts on every bind, since a modifier row shows only the name.
            view.findViewById(R.id.dish_quantity).setVisibility(View.GONE);
            view.findViewById(R.id.top_border).setVisibility(View.GONE);
            view.findViewById(R.id.bottom_border).setVisibility(View.GONE);
            view.findViewById(R.id.category_layout).setVisibility(View.GONE);
            // Modifier rows take no taps of their own.
            view.setClickable(false);
        } else if (list.get(listPosition) instanceof CallNo) {
            // Inflate CallNoViewItem
            CallNoViewItem viewItem = null;
            boolean reInflate = false;

            if (view != null) {
                try {
                    viewItem = (CallNoViewItem) view.getTag();
                } catch (ClassCastException cce) {
                    reInflate = true;
                    Log.i(TAG, "getView: Inflate ticket");
                }
            }

            if (view == null || reInflate) {
                view = mInflater.inflate(R.layout.adapter_callno, null);

                viewItem = new CallNoViewItem();
                viewItem.callNoOrder = (TextView) view.findViewById(R.id.order_no);
                viewItem.callNoPush = (Button) view.findViewById(R.id.callno_push);
                viewItem.callNoUndo = (Button) view.findViewById(R.id.callno_undo);
                viewItem.callNoRemove = (Button) view.findViewById(R.id.callno_remove);
                viewItem.callNoRevert = (Button) view.findViewById(R.id.callno_revert);
                viewItem.callNoLayout = (RelativeLayout) view.findViewById(R.id.ticket_layout);

                view.setTag(viewItem);
            }

            final CallNo item = (CallNo) list.get(listPosition);
            viewItem.callNoOrder.setText(item.getOrderNo());

            // Bind to data based on Settings
            if (settingsMode == 3) {
                viewItem.callNoPush.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MQTTUIMessenger.publishChangeStatus(item.getTicket(), 1, false);
                    }
                });
                viewItem.callNoUndo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MQTTUIMessenger.publishChangeStatus(item.getTicket(), 0, false);
                    }
                });
                viewItem.callNoRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MQTTUIMessenger.publishChangeStatus(item.getTicket(), 2, false);
                    }
                });
                viewItem.callNoRevert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Revert steps one status back: 2 publishes 1, 3 publishes 0, and any
                        // other status publishes nothing.
                        if (item.getStatus() == 2)
                            MQTTUIMessenger.publishChangeStatus(item.getTicket(), 1, false);
                        else if (item.getStatus() == 3)
                            MQTTUIMessenger.publishChangeStatus(item.getTicket(), 0, false);
                    }
                });

                // Show/Hide buttons based on item status
                if (item.getStatus() == 0) {
                    viewItem.callNoPush.setVisibility(View.VISIBLE);
                    viewItem.callNoUndo.setVisibility(View.GONE);
                    viewItem.callNoRemove.setVisibility(View.GONE);
                    viewItem.callNoRevert.setVisibility(View.GONE);

                    if (highlightMode && TicketListInstance.getInstance().containsTicketInHighlightList(item))
                        viewItem.callNoLayout.setBackgroundResource(R.drawable.highlight_blue);
                    else
                        viewItem.callNoLayout.setBackgroundResource(R.color.timer0);
                } else if (item.getStatus() == 1) {
                    viewItem.callNoPush.setVisibility(View.GONE);
                    viewItem.callNoUndo.setVisibility(View.VISIBLE);
                    viewItem.callNoRemove.setVisibility(View.VISIBLE);
                    viewItem.callNoRevert.setVisibility(View.GONE);

                    if (highlightMode && TicketListInstance.getInstance().containsTicketInHighlightList(item))
                        viewItem.callNoLayout.setBackgroundResource(R.drawable.highlight_orange);
                    else
                        viewItem.callNoLayout.setBackgroundResource(R.color.timer1);
                } else if (item.getStatus() == 2 || item.getStatus() == 3) {
                    viewItem.callNoPush.setVisibility(View.GONE);
                    viewItem.callNoUndo.setVisibility(View.GONE);
                    viewItem.callNoRemove.setVisibility(View.GONE);
                    viewItem.callNoRevert.setVisibility(View.VISIBLE);

                    if (highlightMode && TicketListInstance.getInstance().containsTicketInHighlightList(item))
                        viewItem.callNoLayout.setBackgroundResource(R.drawable.highlight_red);
                    else
                        viewItem.callNoLayout.setBackgroundResource(R.color.timer2);
                }

                // Highlight Action
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (highlightMode) {
                            TicketListInstance.getInstance().highlightListTicketAction(item);
                            TicketListAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!highlightMode) {
                            TicketListInstance.getInstance().highlightListTicketAction(item);
                            TicketListAdapter.this.notifyDataSetChanged();
                        }

                        // Returning true consumes the long press so the tap listener is not also
                        // fired.
                        return true;
                    }
                });
            } else {
                viewItem.callNoPush.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MQTTUIMessenger.publishChangeStatus(item.getTicket(), 1, true);
                    }
                });
                viewItem.callNoUndo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MQTTUIMessenger.publishChangeStatus(item.getTicket(), 0, true);
                    }
                });
                viewItem.callNoRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Completed tickets are dismissed at once; otherwise a confirmation dialog
                        // asks first, and its cancel button only closes it.
                        if (item.getTicket().isAllItemsCompleted()) {
                            TicketListInstance.getInstance().dismissTicket(item.getTicket(), true);
                        } else {
                            AlertBuilder builder = new AlertBuilder(mActivity);
                            builder.setMessage(mActivity.getString(R.string.confirm_incomplete_finish))
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            TicketListInstance.getInstance().dismissTicket(item.getTicket(), true);
                                        }
                                    })
                                    .setNegativeButton(R.string.dialog_cancel, null);
                            builder.create().show();
                        }
                    }
                });

                // Show/Hide buttons based on item status
                if (item.getStatus() == 0) {
                    viewItem.callNoPush.setVisibility(View.VISIBLE);
                    viewItem.callNoUndo.setVisibility(View.GONE);
                    viewItem.callNoRemove.setVisibility(View.GONE);
                    viewItem.callNoRevert.setVisibility(View.GONE);

                    if (highlightMode && TicketListInstance.getInstance().containsTicketInHighlightList(item))
                        viewItem.callNoLayout.setBackgroundResource(R.drawable.highlight_blue);
                    else
                        viewItem.callNoLayout.setBackgroundResource(R.color.timer0);
                } else if (item.getStatus() == 1) {
                    viewItem.callNoPush.setVisibility(View.GONE);
                    viewItem.callNoUndo.setVisibility(View.VISIBLE);
                    viewItem.callNoRemove.setVisibility(View.VISIBLE);
                    viewItem.callNoRevert.setVisibility(View.GONE);

                    if (highlightMode && TicketListInstance.getInstance().containsTicketInHighlightList(item))
                        viewItem.callNoLayout.setBackgroundResource(R.drawable.highlight_orange);
                    else
                        viewItem.callNoLayout.setBackgroundResource(R.color.timer1);
                }
            }
        }

        SharedPreferences pref = mActivity.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
        // Read again on every bind, unlike numPerList, so row height follows the current
        // preference.
        int numPerPage = pref.getInt(ConfigManager.PREF_NUM_PER_TICKET_LIST, ConfigManager.DEF_NUM_PER_TICKET_LIST);
        // Integer division happens before floor, and subtracting the row count leaves one pixel
        // per row. Example: container 1000 high, 5 rows gives (1000 - 5) / 5 = 199.
        double height = Math.floor((container.getHeight() - numPerPage) / numPerPage);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) height);
        view.setLayoutParams(params);
        // The keypad focus set by moveHighlighter is framed over the row's own background.
        view.getOverlay().clear();
        if (position == highlighted) {
            // The frame spans the full container width and the computed row height so it outlines
            // the whole row.
            Drawable frame = mActivity.getResources().getDrawable(R.drawable.focus_frame);
            frame.setBounds(0, 0, container.getWidth(), (int) height);
            view.getOverlay().add(frame);
        }
        return view;
    }

    /**
     * Position is an adapter row as getView receives it; rebinding redraws the frame.
     */
    public void setHighlighted(int position) {
        this.highlighted = position;
        notifyDataSetChanged();
    }

    // Action when highlighted item is tapped
    public void clickHighlighted(int position) {
        ListItem item;
        // position is a row of this adapter's page window, as getItem takes it. Only Dish and
        // Ticket items are dismissed, and other types are ignored.
        item = (ListItem) getItem(position);
        if (item instanceof Dish)
            TicketListInstance.getInstance().dismissItem((Dish) item, true);
        if (item instanceof Ticket)
            TicketListInstance.getInstance().dismissTicket((Ticket) item, true);

        // Rebinds so the rows reflect the dismissal.
        notifyDataSetChanged();
    }

    // Pagination Functions
    public void nextPage() {
        // Advances only while hasNextPage allows it, then rebinds the rows.
        if (hasNextPage()) {
            page++;
            notifyDataSetChanged();
        }
    }

    /**
     * Equivalent to (page + 3) * numPerList < list.size(). Example: numPerList 5, 23 items: page 0
     * gives 10 < 18, page 1 gives 15 < 18, page 2 gives 20 < 18, false, so paging stops at page 2.
     */
    public boolean hasNextPage() { return (page + 2) * numPerList < list.size() - numPerList; }

    public void prevPage() {
        // Stops at page 0 so the window never starts before this adapter's listPos offset.
        if (page > 0) {
            page--;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns to the first window and rebinds the rows.
     */
    public void resetPage() {
        page = 0;
        notifyDataSetChanged();
    }

    /**
     * Compares each ticket's age in milliseconds with two thresholds from preferences, checking
     * the status 2 threshold first so a ticket past both gets 2. Tickets below the status 1
     * threshold are left as they are, so this method never sets status 0.
     */
    public void changeBackground() {
        SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        int settingsMode = Integer.parseInt(defPref.getString(mActivity.getString(R.string.settings_mode), "1"));
        SharedPreferences pref = mActivity.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
        for (ListItem l : list) {
            if (l instanceof Ticket) {
                Date d1 = new Date();
                Date d2 = ((Ticket) l).getTimeAsDate();
                // Example: thresholds 300000 for status 1 and 600000 for status 2; a ticket 400000
                // ms old fails the first test and passes the second, so it gets status 1.
                if (d1.getTime() - d2.getTime() >= pref.getInt(ConfigManager.PREF_TIME_STATUS_2, ConfigManager.DEF_TIME_STATUS_2)) {
                    if (((Ticket) l).setTimeStatus(mActivity, 2)) {
                    }
                } else if (d1.getTime() - d2.getTime() >= pref.getInt(ConfigManager.PREF_TIME_STATUS_1, ConfigManager.DEF_TIME_STATUS_1)) {
                    if (((Ticket) l).setTimeStatus(mActivity, 1)) {
                    }
                }
            }
        }

        // Rebinds so the ticket headers pick up the new statuses.
        notifyDataSetChanged();
    }

    /**
     * Current page offset, as changed by the page methods above.
     */
    public int getPage() {
        return page;
    }


}
