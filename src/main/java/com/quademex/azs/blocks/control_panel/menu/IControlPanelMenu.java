package com.quademex.azs.blocks.control_panel.menu;

/**
 * Receives the menu entry whose row the user tapped.
 */
public interface IControlPanelMenu {
    void menuItemSelected(ControlPanelMenuObject menuObject);
}
