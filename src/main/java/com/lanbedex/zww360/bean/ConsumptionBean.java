/*
 * Plain mutable record of one coin charge entry: an int coin count plus method, type, date and
 * prepaid amount kept as strings, each with a getter and setter and no checks.
 */
package com.lanbedex.zww360.bean;

public class ConsumptionBean {

    /**
     * Defaults to 0 until set; the string fields default to null.
     */
    private int coins;
    private String chargeMethod;
    private String type;
    private String chargeDate;
    private String prepaidAmt;

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public String getChargeMethod() {
        return chargeMethod;
    }

    public void setChargeMethod(String chargeMethod) {
        this.chargeMethod = chargeMethod;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getChargeDate() {
        return chargeDate;
    }

    public void setChargeDate(String chargeDate) {
        this.chargeDate = chargeDate;
    }

    public String getPrepaidAmt() {
        return prepaidAmt;
    }

    public void setPrepaidAmt(String prepaidAmt) {
        this.prepaidAmt = prepaidAmt;
    }
}
