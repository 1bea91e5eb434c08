/*
 * Callback the login fragment uses to tell its host a sign-in completed.
 */
package com.quademex.azs.blocks.control_panel.login;

public interface IControlPanelLogin {
    void successfullyLoggedIn();
}
