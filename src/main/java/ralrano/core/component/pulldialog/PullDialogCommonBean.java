/*
 * Holds one menu entry's display text and whether the adapter draws it with the group button
 * layout.
 */
package ralrano.core.component.pulldialog;

public class PullDialogCommonBean {
    private String itemName;
    /**
     * The adapter passes false for the title, exit and cancel rows it inserts.
     */
    private boolean isGroup;

    public PullDialogCommonBean(String itemName, boolean isGroup) {
        this.itemName = itemName;
        this.isGroup = isGroup;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }
    
}
