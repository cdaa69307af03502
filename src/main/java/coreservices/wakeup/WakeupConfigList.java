/*
 * Mutable holder for a list of wakeup table entries, with a no-argument constructor, a getter, a
 * setter and toString.
 */
package coreservices.wakeup;

import java.util.List;

public class WakeupConfigList {
    private List<WakeupTableEntryModel> WakeupConfigList;

    public WakeupConfigList() {}

    @Override
    public String toString() {
        return "WakeupConfigList =" + this.WakeupConfigList;
    }

    public List<WakeupTableEntryModel> getWakeupConfigList() {
        return this.WakeupConfigList;
    }

    public void setWakeupConfigList(List<WakeupTableEntryModel> wakeupConfigList) {
        // Stores the caller's list reference, so later changes to that list show here.
        this.WakeupConfigList = wakeupConfigList;
    }
}
