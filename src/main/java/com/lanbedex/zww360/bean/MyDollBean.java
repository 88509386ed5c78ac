/*
 * Pairs a won doll with its order, each as a nested read-only class. DepositDollAdapter keys
 * selection by the DollOrder id and parses stockValidDate with the pattern yyyy-MM-dd HH:mm:ss.
 * MyDollAdapter switches on status and shows deliverMethod and deliverNumber for shipped orders.
 */
package com.lanbedex.zww360.bean;

public class MyDollBean {

    private DollOrder dollOrder;
    private Doll doll;

    public DollOrder getDollOrder() {
        return dollOrder;
    }

    public Doll getDoll() {
        return doll;
    }

    public static class DollOrder {
        private int id;
        private String status;
        private String deliverNumber;
        private String deliverMethod;
        private String stockValidDate;
        /**
         * Kept as text and concatenated straight into the label, so "20" shows as "可兑换20娃娃币".
         */
        private String dollRedeemCoins;

        public int getId() {
            return id;
        }

        public String getStatus() {
            return status;
        }

        public String getDeliverNumber() {
            return deliverNumber;
        }

        public String getDeliverMethod() {
            return deliverMethod;
        }

        public String getStockValidDate() {
            return stockValidDate;
        }

        public String getDollRedeemCoins() {
            return dollRedeemCoins;
        }
    }

    public static class Doll {
        private String tbimgRealPath;
        private String name;

        public String getTbimgRealPath() {
            return tbimgRealPath;
        }

        public String getName() {
            return name;
        }
    }
}
