/*
 * Callback contract with a single logout method for control panel code to call.
 */
package com.quademex.azs.blocks.control_panel;

public interface IControlPanelLogout {
    void logout();
}
