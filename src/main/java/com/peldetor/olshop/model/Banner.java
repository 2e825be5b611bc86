package com.peldetor.olshop.model;

import java.util.ArrayList;

/**
 * Ordered list of Pic entries, indexed from 0 in insertion order.
 */
public class Banner {

    private ArrayList<Pic> pics = new ArrayList<>();

    public Banner() {
    }

    public Banner(Pic pics) {
        this.pics.add(pics);
    }

    public Banner(String host, String image) {
        Pic pics = new Pic(host, image);
        this.pics.add(pics);
    }

    public void add(Pic pics) {
        this.pics.add(pics);
    }

    public void add(String host, String image) {
        Pic pics = new Pic(host, image);
        this.pics.add(pics);
    }

    public Pic getPic(int i) {
        return pics.get(i);
    }

    /**
     * Concatenates host and image directly with no separator. An index outside 0..getPicCount()-1
     * throws IndexOutOfBoundsException.
     */
    public String getPicUrl(int i) {
        Pic data = pics.get(i);
        return (data.getHost() + data.getImage());
    }

    public String getPicTitle(int i) {
        Pic data = pics.get(i);
        return data.getTitle();
    }

    public String getPicDetail(int i) {
        Pic data = pics.get(i);
        return data.getDetail();
    }

    public int getPicCount() {
        return pics.size();
    }

}
