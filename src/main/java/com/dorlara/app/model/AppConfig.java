/*
 * Plain bag of public configuration fields with no logic. Every field defaults to 0, false or null
 * until it is assigned.
 */
package com.dorlara.app.model;

public class AppConfig {
    public int latestVersionCode;
    public int minimumVersionCode;
    public boolean maintenance;
    public boolean forceUpdate;
    public boolean success;
    public String darajaEnvironment, appName, supportEmail, messageType,
                  maintenanceTitle, maintenanceMessage,
                  updateTitle, updateMessage, playStoreUrl;
    public boolean updateAvailable, walletPaymentsEnabled,
                        walletWithdrawalsEnabled, allowGuestMode, walletDeveloperMode;
    public int configVersion;
}
