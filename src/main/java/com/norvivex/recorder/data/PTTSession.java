package com.norvivex.recorder.data;

import java.io.Serializable;
import java.util.Date;

/**
 * One push-to-talk turn (or one listener's stay) inside a group call.
 */
public class PTTSession implements Serializable {
    private int userId;
    private String userName;
    private String userAlias;
    private Date beginDate;
    private Date endDate;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserAlias() {
        return userAlias;
    }

    public void setUserAlias(String userAlias) {
        this.userAlias = userAlias;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
