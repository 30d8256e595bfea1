/*
 * A mutable bean of String fields. One flat shape serves the several kinds of entry the class
 * comment lists, so each entry fills only the fields its kind uses and leaves the rest null.
 * Setters store values as given, with no checks or conversion. For example, setTitle(null) simply
 * leaves getTitle returning null.
 */
package com.example.a13724.ztrj.model;

/**
 * 首页的轮播图、课程分类、课程和资讯，以及资讯列表的条目
 */
public class Article {

    private String id;
    private String title;
    /**
     * time is kept as text and is never parsed into a date type here.
     */
    private String time;
    private String url;
    private String image;
    private String txtId;
    private String articleUrl;
    private String kcId;
    private String kcPLogo;
    private String kcEnglish;
    private String kcName;
    private String kcImage;
    /**
     * kcMoney and kcKdtotal are held as text like every other field, so any number formatting or
     * arithmetic on them is left to the caller. For example, summing two kcMoney values needs
     * Double.parseDouble on each one first.
     */
    private String kcMoney;
    private String kcKdtotal;

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTxtId(String txtId) {
        this.txtId = txtId;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }

    public String getKcId() {
        return kcId;
    }

    public void setKcId(String kcId) {
        this.kcId = kcId;
    }

    public String getKcPLogo() {
        return kcPLogo;
    }

    public void setKcPLogo(String kcPLogo) {
        this.kcPLogo = kcPLogo;
    }

    public String getKcEnglish() {
        return kcEnglish;
    }

    public void setKcEnglish(String kcEnglish) {
        this.kcEnglish = kcEnglish;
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

    public String getKcMoney() {
        return kcMoney;
    }

    public void setKcMoney(String kcMoney) {
        this.kcMoney = kcMoney;
    }

    public String getKcKdtotal() {
        return kcKdtotal;
    }

    public void setKcKdtotal(String kcKdtotal) {
        this.kcKdtotal = kcKdtotal;
    }
}
