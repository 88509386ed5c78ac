/*
 * Mutable holder for sign-in status. It has a day count and an int status, then a week block and a
 * month block. Each block holds a date string, a boolean status, a day count and a coins value
 * kept as a string. There are only getters and setters, and nothing checks the values or keeps the
 * blocks consistent with each other.
 */
package com.lanbedex.zww360.bean;

public class SignStatuesBean {
    private int signdays;
    private int signstatus;
    private String weeksdate;
    /**
     * Defaults to false until set. Its getter is isWeeksstatus, not getWeeksstatus, which matters
     * to anything that maps properties by accessor name.
     */
    private boolean weeksstatus;
    private int weeksdays;
    /**
     * Held as a String, unlike the int day counts, so turning it into a number is left to the
     * caller.
     */
    private String weeksdayscoins;
    private String monthdate;
    /**
     * Like weeksstatus, defaults to false and is read through isMonthstatus.
     */
    private boolean monthstatus;
    private int monthdays;
    private String monthdayscoins;


    public int getSigndays() {
        return signdays;
    }

    public void setSigndays(int signdays) {
        this.signdays = signdays;
    }

    public int getSignstatus() {
        return signstatus;
    }

    public void setSignstatus(int signstatus) {
        this.signstatus = signstatus;
    }

    public String getWeeksdate() {
        return weeksdate;
    }

    public void setWeeksdate(String weeksdate) {
        this.weeksdate = weeksdate;
    }

    public boolean isWeeksstatus() {
        return weeksstatus;
    }

    public void setWeeksstatus(boolean weeksstatus) {
        this.weeksstatus = weeksstatus;
    }

    public int getWeeksdays() {
        return weeksdays;
    }

    public void setWeeksdays(int weeksdays) {
        this.weeksdays = weeksdays;
    }

    public String getWeeksdayscoins() {
        return weeksdayscoins;
    }

    public void setWeeksdayscoins(String weeksdayscoins) {
        this.weeksdayscoins = weeksdayscoins;
    }

    public String getMonthdate() {
        return monthdate;
    }

    public void setMonthdate(String monthdate) {
        this.monthdate = monthdate;
    }

    public boolean isMonthstatus() {
        return monthstatus;
    }

    public void setMonthstatus(boolean monthstatus) {
        this.monthstatus = monthstatus;
    }

    public int getMonthdays() {
        return monthdays;
    }

    public void setMonthdays(int monthdays) {
        this.monthdays = monthdays;
    }

    public String getMonthdayscoins() {
        return monthdayscoins;
    }

    public void setMonthdayscoins(String monthdayscoins) {
        this.monthdayscoins = monthdayscoins;
    }
}
