/*
 * Represents one ordered item line on a kitchen ticket, with its quantity, sequence, round, void
 * index, status and topic. The matching methods read the linked ticket's table and sub-code, and
 * getModifierCount reads its modifier list. setTicket must therefore run before a dish is compared
 * or counted.
 */
package com.fenletor.gokds.object;

public class Dish extends ListItem {
    String code;
    String name;
    String category;
    int quantity;
    Ticket ticket;
    int seq;
    int round;
    int voidIndex;
    /**
     * Stays -1 until set; Ticket.replace copies the group number from a matching incoming dish.
     */
    long groupNo = -1;
    int status;
    String topic;
    /**
     * Toggled on each call; Ticket.isAllItemsCompleted reports a ticket as complete only when
     * every dish is selected.
     */
    boolean selected = false;

    public Dish(String codeIn, String nameIn, String category, int quantity, int seq, int round, int voidIndex, int status, String topic) {

        code = codeIn;
        name = nameIn;
        this.category = category;
        this.quantity = quantity;
        this.seq = seq;
        this.round = round;
        this.voidIndex = voidIndex;
        this.status = status;
        this.topic = topic;
    }

    /**
     * Identity used when merging tickets: code, seq, round, table and table sub-code.
     */
    public boolean isSameDish(Dish compareDish) {
        return (compareDish.code.equals(code)
                && compareDish.seq == seq
                && compareDish.round == round
                && compareDish.getTicket().getTable().equals(ticket.getTable())
                && compareDish.getTicket().getTableSubCode().equals(ticket.getTableSubCode()));
    }

    /**
     * Unlike isSameDish, compares the other dish's voidIndex against this dish's seq and ignores
     * round; code, table and sub-code must still match.
     */
    public boolean findSameDish(Dish compareDish) {
        return (compareDish.code.equals(code)
                && compareDish.voidIndex == seq
                && compareDish.getTicket().getTable().equals(ticket.getTable())
                && compareDish.getTicket().getTableSubCode().equals(ticket.getTableSubCode()));
    }


    /**
     * Requires the same category and the same ticket id, so dishes from different tickets never
     * match even at the same table.
     */
    public boolean isSameCategory(Dish compareDish) {
        return (compareDish.category.equals(category)
                && compareDish.ticket.id.equals(ticket.id));
    }

    /**
     * The number of modifier rows on this ticket with the same round and seq. Zero means none.
     */
    public int getModifierCount() {
        int modifiers = 0;
        for (Modifier curModifier : ticket.modifiers) {
            if (curModifier.getRound() == round && curModifier.getSeq() == seq) {
                modifiers++;
            }
        }
        return modifiers;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Adds incr, which may be negative; nothing clamps the result at zero.
     */
    public void incrementQuantity(int incr) {
        this.quantity += incr;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    public int getSeq() {
        return seq;
    }

    public int getRound() {
        return round;
    }

    public int getVoidIndex() {
        return voidIndex;
    }

    public long getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(long groupNo) {
        this.groupNo = groupNo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTopic() {
        return topic;
    }


    public boolean isSelected() {
        return selected;
    }

    public void toggleSelected() {
        selected = !selected;
    }
}
