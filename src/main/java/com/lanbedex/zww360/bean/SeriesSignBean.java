/*
 * One day in a sign-in series: date and reward are fixed at construction, while the sign flag
 * starts false and is changed with setSign.
 */
package com.lanbedex.zww360.bean;

public class SeriesSignBean {

    private String date;
    private String reward;
    private boolean sign;

    public SeriesSignBean(String date, String reward) {
        this.date = date;
        this.reward = reward;
    }

    public String getDate() {
        return date;
    }

    public String getReward() {
        return reward;
    }

    public boolean isSign() {
        return sign;
    }

    public void setSign(boolean sign) {
        this.sign = sign;
    }
}
