/*
 * Holds an ordered, growable list of Pic objects for a banner and reads them back by zero-based
 * index, either whole or one field at a time.
 */
package com.peldetor.olshop.model;

import java.util.ArrayList;

public class Banner {

    private ArrayList<Pic> pics = new ArrayList<>();

    public Banner() {
    }

    public Banner(Pic pic) {
        this.pics.add(pic);
    }

    public Banner(String host, String image) {
        this.pics.add(new Pic(host, image));
    }

    public void add(Pic pic) {
        this.pics.add(pic);
    }

    public void add(String host, String image) {
        this.pics.add(new Pic(host, image));
    }

    public Pic getPic(int i) {
        return pics.get(i);
    }

    /**
     * Host and image are joined with no separator, as "img/" plus "b.png" gives "img/b.png". A bad
     * index throws IndexOutOfBoundsException from ArrayList.get.
     */
    public String getPicUrl(int i) {
        Pic data = pics.get(i);
        return (data.getHost() + data.getImage());
    }

    public String getPicTitle(int i) {
        return pics.get(i).getTitle();
    }

    public String getPicDetail(int i) {
        return pics.get(i).getDetail();
    }

    public int getPicCount() {
        return pics.size();
    }

}
