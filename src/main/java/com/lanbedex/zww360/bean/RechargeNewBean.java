/*
 * Read-only description of one recharge option: price, name, text, type, coin amounts, super
 * ticket amounts, date limit and discount. Every field is a String, numeric ones included, so
 * callers must parse amounts themselves and expect null for any field that was never set.
 */
package com.lanbedex.zww360.bean;

public class RechargeNewBean {

    private String id;
    private String chargePrice;
    private String chargeName;
    private String description;
    private String chargeType;
    private String coinsCharge;
    private String coinsOffer;
    /**
     * The spelling cionsFirst differs from coinsCharge and coinsOffer, and its getter is named
     * getCionsFirst, so renaming the field changes the name callers use.
     */
    private String cionsFirst;
    private String superTicketCharge;
    private String superTicketOffer;
    private String chargeDateLimit;
    private String discount;

    public String getId() {
        return id;
    }

    public String getChargePrice() {
        return chargePrice;
    }

    public String getChargeName() {
        return chargeName;
    }

    public String getDescription() {
        return description;
    }

    public String getChargeType() {
        return chargeType;
    }

    public String getCoinsCharge() {
        return coinsCharge;
    }

    public String getCoinsOffer() {
        return coinsOffer;
    }

    public String getCionsFirst() {
        return cionsFirst;
    }

    public String getSuperTicketCharge() {
        return superTicketCharge;
    }

    public String getSuperTicketOffer() {
        return superTicketOffer;
    }

    public String getChargeDateLimit() {
        return chargeDateLimit;
    }

    public String getDiscount() {
        return discount;
    }
}
