/*
 * Contract each profile tab follows: its layout, enabling Save, and saving.
 */
package com.quademex.azs.blocks.control_panel.cp.profile;

public interface IControlPanelProfile {

    int getLayoutId();
    void saveButtonEnabled();
    void updateUser();
}
