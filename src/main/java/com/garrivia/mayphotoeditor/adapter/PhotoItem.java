package com.garrivia.mayphotoeditor.adapter;

/**
 * One effect card of SlidingAdapter. name is the effect code (also the name of its drawables),
 * title the card's main text and url its second line; subtitle is an image address, used only
 * when the adapter loads remote images. label and icon are the two "#RRGGBB" colours of the
 * text area's gradient.
 */
public class PhotoItem {
    private String name;
    private String title;
    private String url;
    private String subtitle;
    private String label;
    private String icon;

    public PhotoItem(String name, String title, String url, String subtitle, String label, String icon) {
        this.name = name;
        this.title = title;
        this.url = url;
        this.subtitle = subtitle;
        this.label = label;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLabel() {
        return label;
    }

    public String getIcon() {
        return icon;
    }
}
