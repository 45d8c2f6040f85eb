/*
 * Holds a banner's picture and url, fixed at construction and exposed only through getters.
 */
package com.galdetor.list;

public class list_banner {

    private String pic;
    private String url;

    public list_banner(String pic, String url) {
        this.pic = pic;
        this.url = url;
    }

    public String getPic() {
        return pic;
    }

    public String getUrl() {
        return url;
    }




}
