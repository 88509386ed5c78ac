/*
 * User profile as a data record: identity, coin balance, a nested Account, contact and profile
 * fields, catch count, a reward string and an invite flag. Setters exist only for coins, icon
 * path, name, gender, birthday and the invite flag; every other field is read-only.
 */
package com.lanbedex.zww360.bean;

public class UserBean {

    private int id;
    private String memberID;
    private int coins;
    private Account account;
    private String password;
    private String iconRealPath;
    private String name;
    private String gender;
    private String birthday;
    private String mobile;
    private String catchNumber;
    /**
     * LoginPreViewActivity reads this through getrReward and treats "" and "0" as no new-user
     * reward; any other value is shown as a coin amount.
     */
    private String rReward;
    private boolean inviteFlgWeb;

    public int getId() {
        return id;
    }

    public String getMemberID() {
        return memberID;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public Account getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public String getIconRealPath() {
        return iconRealPath;
    }

    public void setIconRealPath(String iconRealPath) {
        this.iconRealPath = iconRealPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getMobile() {
        return mobile;
    }

    public String getCatchNumber() {
        return catchNumber;
    }

    public String getrReward() {
        return rReward;
    }

    public boolean isInviteFlgWeb() {
        return inviteFlgWeb;
    }

    public void setInviteFlgWeb(boolean inviteFlgWeb) {
        this.inviteFlgWeb = inviteFlgWeb;
    }

    /**
     * Nested account data: the super ticket string can be replaced, while the first-charge flag is
     * read-only and defaults to false.
     */
    public static class Account {
        private String superTicket;
        private boolean coinFirstCharge;

        public String getSuperTicket() {
            return superTicket;
        }

        public void setSuperTicket(String superTicket) {
            this.superTicket = superTicket;
        }

        /**
         * This boolean getter uses a get prefix, unlike isInviteFlgWeb in the outer class.
         */
        public boolean getCoinFirstCharge() {
            return coinFirstCharge;
        }
    }
}
