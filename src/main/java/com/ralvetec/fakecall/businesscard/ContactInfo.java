/*
 * Holds the fields that one contact lookup produces: the name, the caller id, the first phone
 * number, that phone's ringtone, its type code, and the label shown for that type. The loaders
 * fill it through setters, and nothing is validated. Strings that are never set stay null, and
 * ints stay 0.
 */
package com.ralvetec.fakecall.businesscard;

public class ContactInfo {
    private String mCallCustomLabel;
    /**
     * Holds the raw phone type constant from the provider. The loaders derive mCallCustomLabel
     * from this value.
     */
    private int mCallType;
    private int mCallerId;
    private String mDisplayName;
    private String mPhoneNumber;
    private String mRingtone;

    public ContactInfo() {
    }

    public String getCallCustomLabel() {
        return mCallCustomLabel;
    }

    public int getCallType() {
        return mCallType;
    }

    public int getCallerId() {
        return mCallerId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getRingtone() {
        return mRingtone;
    }

    public void setCallCustomLabel(String mCallCustomLabel) {
        this.mCallCustomLabel = mCallCustomLabel;
    }

    public void setCallType(int mCallType) {
        this.mCallType = mCallType;
    }

    public void setCallerId(int mCallerId) {
        this.mCallerId = mCallerId;
    }

    public void setDisplayName(String mDisplayName) {
        this.mDisplayName = mDisplayName;
    }

    public void setPhoneNumber(String mPhoneNumber) {
        this.mPhoneNumber = mPhoneNumber;
    }

    public void setRingtone(String mRingtone) {
        this.mRingtone = mRingtone;
    }
}
