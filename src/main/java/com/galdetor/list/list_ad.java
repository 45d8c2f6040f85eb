/*
 * Holds an ad entry's picture, title and url, set once in the constructor and only read back
 * through getters.
 */
package com.galdetor.list;

public class list_ad {
    private String pic;
    private String title;
    private String url;

    public list_ad(String pic, String title, String url) {
        this.pic = pic;
        this.title = title;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getPic() {
        return pic;
    }

    public String getTitle() {
        return title;
    }



}
