/*
 * Row model for a settings list: a title and text, a type that is one of four constants (header,
 * account, other, my events), and a flag marking the row as a delete item.
 */
package com.dratedex.android.helpers;

public class SettingsItem {

    public String title;
    public String text;
    public static final int HEADER_TYPE = 0;
    public static final int ACCOUNT_TYPE = 1;
    public static final int OTHER_TYPE = 2;
    public static final int MY_EVENTS_TYPE = 3;
    public int type;
    private boolean isDeleteItem;

    public SettingsItem(String title, String text, int type){
        this.title = title;
        this.text = text;
        this.type = type;
    }

    public void setIsDeleteItem(boolean isDeleteItem){
        this.isDeleteItem = isDeleteItem;
    }

    public boolean getIsDeleteItem(){
        return isDeleteItem;
    }
}
