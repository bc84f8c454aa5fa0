/*
 * Immutable holder of one display name, set in the constructor and returned unchanged.
 */
package ralrano.core.component.pulldialog;

/**
 * One group entry of a pull-down choice: the name shown for it.
 */
public class PullDialogGroupBean {

    private final String mItemName;

    public PullDialogGroupBean(String itemName) {
        this.mItemName = itemName;
    }

    public String getItemName() {
        return mItemName;
    }
}
