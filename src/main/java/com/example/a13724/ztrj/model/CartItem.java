/*
 * A Serializable bean, so it can travel whole in an Intent or Bundle extra. For the object to be
 * written, every value it holds, including the actual list stored in subTitles, must itself be
 * serializable. One flat shape stands for the several kinds of record the class comment lists, so
 * each use fills only some fields and leaves the rest null or 0.0.
 */
package com.example.a13724.ztrj.model;

import java.io.Serializable;
import java.util.List;

/**
 * 课程、目录、购物车条目、待结算课程、支付方式和课程分类
 */
public class CartItem implements Serializable {

    private String id;
    private String title;
    private String name;
    /**
     * The setter keeps the list it is given rather than a copy, so later changes to that list show
     * through getSubTitles.
     */
    private List<String> subTitles;
    private String couId;
    private String txtId;
    private String shId;
    private String abbreviation;
    private String num;
    private String isSelected;
    /**
     * couMoney and price are doubles while kcMoney is a String, so amounts from the two kinds of
     * field must be converted before they are compared or added. For example, price 99.0 and
     * kcMoney "99" only match after parsing the String.
     */
    private double couMoney;
    private double price;
    private String image;
    private String imageSlt;
    private String kcId;
    private String kcSortId;
    private String kcName;
    private String kcMoney;
    private String kcImage;
    private String kcKdTotal;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getSubTitles() {
        return subTitles;
    }

    public void setSubTitles(List<String> subTitles) {
        this.subTitles = subTitles;
    }

    public String getCouId() {
        return couId;
    }

    public void setCouId(String couId) {
        this.couId = couId;
    }

    public String getTxtId() {
        return txtId;
    }

    public void setTxtId(String txtId) {
        this.txtId = txtId;
    }

    public String getShId() {
        return shId;
    }

    public void setShId(String shId) {
        this.shId = shId;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public void setIsSelected(String isSelected) {
        this.isSelected = isSelected;
    }

    public double getCouMoney() {
        return couMoney;
    }

    /**
     * Setting couMoney never changes price; any total after deducting it is left to the caller to
     * work out.
     */
    public void setCouMoney(double couMoney) {
        this.couMoney = couMoney;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImageSlt(String imageSlt) {
        this.imageSlt = imageSlt;
    }

    public String getKcId() {
        return kcId;
    }

    public void setKcId(String kcId) {
        this.kcId = kcId;
    }

    public void setKcSortId(String kcSortId) {
        this.kcSortId = kcSortId;
    }

    public void setKcName(String kcName) {
        this.kcName = kcName;
    }

    public void setKcMoney(String kcMoney) {
        this.kcMoney = kcMoney;
    }

    public String getKcImage() {
        return kcImage;
    }

    public void setKcImage(String kcImage) {
        this.kcImage = kcImage;
    }

    public void setKcKdTotal(String kcKdTotal) {
        this.kcKdTotal = kcKdTotal;
    }
}
