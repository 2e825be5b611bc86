/*
 * Model classes for a shop client. This one holds an ordered, growable list of Photo objects and
 * reads them back by zero-based index, either whole or one field at a time.
 */
package com.peldetor.olshop.model;

import java.util.ArrayList;

public class Album {

    private ArrayList<Photo> photos = new ArrayList<>();

    public Album() {
    }

    public Album(Photo photo) {
        this.photos.add(photo);
    }

    public Album(String host, String image) {
        this.photos.add(new Photo(host, image));
    }

    public void add(Photo photo) {
        this.photos.add(photo);
    }

    public void add(String host, String image) {
        this.photos.add(new Photo(host, image));
    }

    public Photo getPhoto(int i) {
        return photos.get(i);
    }

    /**
     * Joins host and image with no separator between them, so "img/" plus "a.jpg" gives
     * "img/a.jpg". An index outside 0 to getPhotoCount()-1 throws IndexOutOfBoundsException from
     * ArrayList.get.
     */
    public String getPhotoUrl(int i) {
        Photo data = photos.get(i);
        return (data.getHost() + data.getImage());
    }

    public String getPhotoTitle(int i) {
        return photos.get(i).getTitle();
    }

    public String getPhotoDetail(int i) {
        return photos.get(i).getDetail();
    }

    public int getPhotoCount() {
        return photos.size();
    }

}
