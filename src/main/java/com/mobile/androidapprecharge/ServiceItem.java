/*
 * A plain holder for one grid tile's title and icon resource id, filled through setters.
 * ServiceAdapter compares the title with "More".
 */
package com.mobile.androidapprecharge;

// One tile of the services grid: its title and icon.
public class ServiceItem
{
    private String title;
    private int iconRes;

    public String getTitle()
    {
        return title;
    }
    public void setTitle(String title)
    {
        this.title = title;
    }
    public int getIconRes()
    {
        return iconRes;
    }
    public void setIconRes(int iconRes)
    {
        this.iconRes = iconRes;
    }
}
