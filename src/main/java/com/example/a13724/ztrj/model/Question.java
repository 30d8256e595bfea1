/*
 * Plain data holder whose fields are all Strings except a list of further instances of the same
 * type, each filled through a setter and, for most, read back through a getter. No accessor
 * converts, trims or validates anything, so values keep exactly the text they were given. The one
 * method with logic, getStatus, derives a single status code from the done, stTrue and coState
 * fields, which have no getters of their own.
 */
package com.example.a13724.ztrj.model;

import java.util.List;

/**
 * 题目、练习记录、收藏和错题、答题卡、视频课程和题库的条目
 */
public class Question {

    /**
     * Every field but children is a String stored exactly as set, including values that look
     * numeric such as count or vCount; a null or empty argument is kept as is.
     */
    private String qId;
    private String aid;
    private String subId;
    private String sctId;
    private String userId;
    private String sctFrom;
    private String scsFrom;
    private String subCont;
    private String subTitle;
    private String title;
    private String form;
    private String dotime;
    private String count;
    private String testTrue;
    private String testFalse;
    private String notDo;
    private String rightKey;
    private String distinguish;
    private String choices;
    /**
     * done, stTrue and coState are read only by getStatus, which compares each against the exact
     * text "1".
     */
    private String done;
    private String stTrue;
    private String coState;
    private String current;
    private String img;
    private String sortId;
    private String sortName;
    private String videoImg;
    private String setnum;
    private String vCount;
    private String vTime;
    private String time;
    private String subImg;
    private String artId;
    private String subOrder;
    private String vVideo;
    private String txtId;
    private String txtTitle;
    private String sortAlias;
    private String sectionTitle;
    /**
     * Lets one instance nest others; the list is whatever setChildren last received, and there is
     * no getter here.
     */
    private List<Question> children;

    public String getQId() {
        return qId;
    }

    public void setQId(String qId) {
        this.qId = qId;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getSubId() {
        return subId;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }

    public void setSctId(String sctId) {
        this.sctId = sctId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSctFrom() {
        return sctFrom;
    }

    public void setSctFrom(String sctFrom) {
        this.sctFrom = sctFrom;
    }

    public void setScsFrom(String scsFrom) {
        this.scsFrom = scsFrom;
    }

    public void setSubCont(String subCont) {
        this.subCont = subCont;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public String getDotime() {
        return dotime;
    }

    public void setDotime(String dotime) {
        this.dotime = dotime;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getTestTrue() {
        return testTrue;
    }

    public void setTestTrue(String testTrue) {
        this.testTrue = testTrue;
    }

    public String getTestFalse() {
        return testFalse;
    }

    public void setTestFalse(String testFalse) {
        this.testFalse = testFalse;
    }

    public void setNotDo(String notDo) {
        this.notDo = notDo;
    }

    public void setRightKey(String rightKey) {
        this.rightKey = rightKey;
    }

    public void setDistinguish(String distinguish) {
        this.distinguish = distinguish;
    }

    public void setChoices(String choices) {
        this.choices = choices;
    }

    public void setDone(String done) {
        this.done = done;
    }

    public void setStTrue(String stTrue) {
        this.stTrue = stTrue;
    }

    public void setCoState(String coState) {
        this.coState = coState;
    }

    public String getCurrent() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getSortId() {
        return sortId;
    }

    public void setSortId(String sortId) {
        this.sortId = sortId;
    }

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public String getVideoImg() {
        return videoImg;
    }

    public void setVideoImg(String videoImg) {
        this.videoImg = videoImg;
    }

    public String getSetnum() {
        return setnum;
    }

    public void setSetnum(String setnum) {
        this.setnum = setnum;
    }

    public String getVCount() {
        return vCount;
    }

    public void setVCount(String vCount) {
        this.vCount = vCount;
    }

    public String getVTime() {
        return vTime;
    }

    public void setVTime(String vTime) {
        this.vTime = vTime;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setSubImg(String subImg) {
        this.subImg = subImg;
    }

    public void setArtId(String artId) {
        this.artId = artId;
    }

    public String getSubOrder() {
        return subOrder;
    }

    public void setSubOrder(String subOrder) {
        this.subOrder = subOrder;
    }

    public String getVVideo() {
        return vVideo;
    }

    public void setVVideo(String vVideo) {
        this.vVideo = vVideo;
    }

    public String getTxtId() {
        return txtId;
    }

    public void setTxtId(String txtId) {
        this.txtId = txtId;
    }

    public String getTxtTitle() {
        return txtTitle;
    }

    public void setTxtTitle(String txtTitle) {
        this.txtTitle = txtTitle;
    }

    public String getSortAlias() {
        return sortAlias;
    }

    public void setSortAlias(String sortAlias) {
        this.sortAlias = sortAlias;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * through this field; null is accepted.
     */
    public void setChildren(List<Question> children) {
        this.children = children;
    }

    // 答题卡状态：0 未做，1 答对，2 答错，3 未做但已收藏
    public String getStatus() {
        // done is checked first: when it is "1", coState is ignored, so done="1", stTrue="0",
        // coState="1" yields "2", not "3".
        if ("1".equals(done)) {
            // Any stTrue other than exactly "1", including null or "true", counts as wrong; for
            // example done="1", stTrue=null gives "2".
            return "1".equals(stTrue) ? "1" : "2";
        }
        // Reached when done is null or anything but "1"; calling "1".equals on the literal means a
        // null field simply compares false, so coState="1" gives "3" and coState=null gives "0".
        return "1".equals(coState) ? "3" : "0";
    }
}
