package com.appyet.data;

/** A section of the app: here, a forum on its site. */
public class Module {
    public long id;
    public String name;
    public String url;

    public Module(long id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }
}
