/*
 * Status record for one room: room id, status and active member count each have a setter, but only
 * status can be read back.
 */
package com.lanbedex.zww360.bean;

public class RoomListStatus {

    private int roomId;
    private String status;
    private int activeMembers;

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setActiveMembers(int activeMembers) {
        this.activeMembers = activeMembers;
    }
}
