/*
 * Plain holder for one checkable row's data; only the name and checked state can be read back, and
 * only the checked state can change after construction.
 */
package ralrano.core.component.pulldialog;

/**
 * One row of a pull dialog in which rows can be checked (see PullDialogGroupAdapter): a name,
 * the id of what it stands for, whether it is a group, and whether it is checked.
 */
public class PullDialogGroupBean {
    private String itemName;
    private String itemId;
    private boolean isGroup;
    private boolean isSelected;

    public PullDialogGroupBean(String itemName, String itemId, boolean isGroup, boolean isSelected) {
        this.itemName = itemName;
        this.itemId = itemId;
        this.isGroup = isGroup;
        this.isSelected = isSelected;
    }

    public String getItemName() {
        return itemName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

}
