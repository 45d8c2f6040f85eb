/*
 * Holder for an app entry's picture, title, size, uptime and appid, all kept as strings, set in
 * the constructor and exposed only through getters.
 */
package com.galdetor.list;

public class list_app {

    private String pic;
    private String title;
    private String size;
    private String uptime;
    private String appid;

    /**
     * Argument order is pic, title, size, uptime, appid; size and uptime are stored exactly as
     * given, with no parsing or formatting.
     */
    public list_app(String pic, String title, String size,String uptime,String appid) {
        this.pic = pic;
        this.title = title;
        this.size = size;
        this.uptime = uptime;
        this.appid = appid;
    }

    public String getTitle() {
        return title;
    }

    public String getPic() {
        return pic;
    }

    public String getAppid() {
        return appid;
    }

    public String getSize() {
        return size;
    }

    public String getUptime() {
        return uptime;
    }

}
