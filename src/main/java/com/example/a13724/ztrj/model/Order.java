/*
 * One flat bean covers each of the record kinds the class comment lists, and each record fills
 * only the fields it uses, leaving the rest null. The tg-prefixed fields pair by name with the
 * plain flows, content, payment, time and flowsDesc fields. itemList holds further Order objects,
 * so the type can nest; each nested Order has its own fields and its own itemList. Setters store
 * values as given, with no checks or conversion.
 */
package com.example.a13724.ztrj.model;

import java.util.List;

/**
 * 订单及其课程条目、推广用户和佣金明细
 */
public class Order {

    private String id;
    private String name;
    private String phone;
    private String time;
    private String totalClass;
    private String flows;
    private String content;
    private String payment;
    private String flowsDesc;
    /**
     * The tg-prefixed fields are stored apart from their plain counterparts, so setting one never
     * changes the other.
     */
    private String tgFlows;
    private String tgContent;
    private String tgPayment;
    private String tgTime;
    private String tgFlowsDesc;
    /**
     * id, orderId and orderNumber are three separate fields, each set on its own.
     */
    private String orderId;
    private String orderNumber;
    /**
     * orTotal is a double while sfTotal and jifTotal are Strings, so comparing or adding them
     * needs a conversion first. For example, checking orTotal 99.0 against sfTotal "99" needs
     * Double.parseDouble on the String.
     */
    private double orTotal;
    private String sfTotal;
    private String jifTotal;
    private String createTime;
    /**
     * state and statusDesc are independent; setting state does not update statusDesc.
     */
    private String state;
    private String kcId;
    private String txtId;
    /**
     * itemTxtId is stored apart from txtId, so an order and a line inside it can carry different
     * values.
     */
    private String itemTxtId;
    private String statusDesc;
    private String abbreviation;
    private String imageSlt;
    private String kcName;
    private String kcImage;
    private String tip;
    /**
     * This couMoney is a String, unlike the double field of the same name in CartItem.
     */
    private String couMoney;
    /**
     * The setter keeps the given list itself, not a copy, and stores an empty list or null exactly
     * as passed.
     */
    private List<Order> itemList;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTotalClass() {
        return totalClass;
    }

    public void setTotalClass(String totalClass) {
        this.totalClass = totalClass;
    }

    public void setFlows(String flows) {
        this.flows = flows;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getFlowsDesc() {
        return flowsDesc;
    }

    public void setFlowsDesc(String flowsDesc) {
        this.flowsDesc = flowsDesc;
    }

    public void setTgFlows(String tgFlows) {
        this.tgFlows = tgFlows;
    }

    public String getTgContent() {
        return tgContent;
    }

    public void setTgContent(String tgContent) {
        this.tgContent = tgContent;
    }

    public String getTgPayment() {
        return tgPayment;
    }

    public void setTgPayment(String tgPayment) {
        this.tgPayment = tgPayment;
    }

    public String getTgTime() {
        return tgTime;
    }

    public void setTgTime(String tgTime) {
        this.tgTime = tgTime;
    }

    public String getTgFlowsDesc() {
        return tgFlowsDesc;
    }

    public void setTgFlowsDesc(String tgFlowsDesc) {
        this.tgFlowsDesc = tgFlowsDesc;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setOrTotal(double orTotal) {
        this.orTotal = orTotal;
    }

    public String getSfTotal() {
        return sfTotal;
    }

    public void setSfTotal(String sfTotal) {
        this.sfTotal = sfTotal;
    }

    public void setJifTotal(String jifTotal) {
        this.jifTotal = jifTotal;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setKcId(String kcId) {
        this.kcId = kcId;
    }

    public void setTxtId(String txtId) {
        this.txtId = txtId;
    }

    public void setItemTxtId(String itemTxtId) {
        this.itemTxtId = itemTxtId;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public void setImageSlt(String imageSlt) {
        this.imageSlt = imageSlt;
    }

    public String getKcName() {
        return kcName;
    }

    public void setKcName(String kcName) {
        this.kcName = kcName;
    }

    public String getKcImage() {
        return kcImage;
    }

    public void setKcImage(String kcImage) {
        this.kcImage = kcImage;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getCouMoney() {
        return couMoney;
    }

    public void setCouMoney(String couMoney) {
        this.couMoney = couMoney;
    }

    public List<Order> getItemList() {
        return itemList;
    }

    public void setItemList(List<Order> itemList) {
        this.itemList = itemList;
    }
}
