/*
 * Mutable holder for one repair cause: its text, a checked flag and an isScanCode flag, all set by
 * the constructor and each with a plain getter and setter.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

public class RepairReason {
    private boolean isChecked;
    private String strCause;
    private boolean isScanCode;
    public RepairReason (boolean isChecked,String strCause,boolean isScanCode){
        this.isChecked = isChecked;
        this.strCause = strCause;
        this.isScanCode = isScanCode;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public String getStrCause() {
        return strCause;
    }

    public void setStrCause(String strCause) {
        this.strCause = strCause;
    }

    public boolean isScanCode() {
        return isScanCode;
    }

    public void setScanCode(boolean scanCode) {
        isScanCode = scanCode;
    }
}
