/*
 * Plain holder for twenty-one string values. The ten values from firstName to profilePicture have
 * both a getter and a setter, while the eleven from useOcr to billingType have only a setter.
 * Nothing here checks or converts a value, and an unset value stays null.
 */
package com.belnonex.ru.gdc.notaryact.model;

/**
 * The notary's account as text values. DbAdapter saves it by calling every public get method and
 * restores it by calling every public set method, so each getter has a setter of the same name
 * taking a String.
 */
public class Account {


    /**
     * Every field starts as null and holds any string it is given, an empty one included.
     */
    private String firstName;

    private String middleInitial;

    private String lastName;

    private String zip;

    private String state;

    private String city;

    private String address;

    private String address2;

    private String phone;

    private String profilePicture;

    private String useOcr;

    private String ccFirstName;

    private String ccLastName;

    private String billingAddress;

    private String billingCity;

    private String contactPhone;

    private String cardNumber;

    private String cardExpire;

    private String billingZip;

    private String billingState;

    private String billingType;

    /**
     * Each getter returns its field as stored, with no default for null.
     */
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleInitial() {
        return middleInitial;
    }

    public void setMiddleInitial(String middleInitial) {
        this.middleInitial = middleInitial;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * profilePicture is the last value that has a getter.
     */
    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    /**
     * From here to the end only setters exist: the values stored below are held in their fields,
     * but no method of this class returns them. Anything that reads this object through its
     * getters never sees them.
     */
    public void setUseOcr(String useOcr) {
        this.useOcr = useOcr;
    }

    public void setCcFirstName(String ccFirstName) {
        this.ccFirstName = ccFirstName;
    }

    public void setCcLastName(String ccLastName) {
        this.ccLastName = ccLastName;
    }

    public void setBillingAddress(String billingAddress) {
        this.billingAddress = billingAddress;
    }

    public void setBillingCity(String billingCity) {
        this.billingCity = billingCity;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardExpire(String cardExpire) {
        this.cardExpire = cardExpire;
    }

    public void setBillingZip(String billingZip) {
        this.billingZip = billingZip;
    }

    public void setBillingState(String billingState) {
        this.billingState = billingState;
    }

    /**
     * billingType, like the other set-only values, is kept as plain text and is not compared with
     * any set of types.
     */
    public void setBillingType(String billingType) {
        this.billingType = billingType;
    }
}
