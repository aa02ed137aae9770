/*
 * Keeps the messages of one chat as six parallel lists, with one index per message in every list.
 * addItem finds a message by its stamp and overwrites it, or else appends it and flags it unread
 * when self is "0". makeViewedMessage and isViewedMessage read and reset those unread flags.
 * setSIGN empties every list when the sign changes, so the sign must be set before messages for it
 * are added.
 */
package ua.fenromex.taxi;

import java.util.ArrayList;

import ua.fenromex.taxi.Common.Logs;

public class Chat {

    /**
     * These lists stay aligned: index i in each one describes the same message, and getSize counts
     * YID alone. Every append must therefore reach all six lists, NEW_MESSAGE included.
     */
    private ArrayList<String> YID = new ArrayList<String>();
    private ArrayList<String> YDATE = new ArrayList<String>();
    private ArrayList<String> YSELF = new ArrayList<String>();
    private ArrayList<String> YTEXT = new ArrayList<String>();
    private ArrayList<String> NEW_MESSAGE = new ArrayList<String>();
    private ArrayList<String> YSTAMP = new ArrayList<String>();
    private String SIGN = "";
    private boolean CHAT_ENABLE = false;

    public String getYID(int item) {
        return this.YID.get(item);
    }
    public String getYDATE(int item) {
        return this.YDATE.get(item);
    }
    public String getYSELF(int item) {
        return this.YSELF.get(item);
    }
    public String getYTEXT(int item) {
        return this.YTEXT.get(item);
    }
    public String getYSTAMP(int item) {
        return this.YSTAMP.get(item);
    }
    public String getSIGN() {
        return this.SIGN;
    }
    public int getSize() {
        return this.YID.size();
    }

    public boolean getChatEnable() {
        return this.CHAT_ENABLE;
    }

    public void setChatEnable(boolean enable) {
        this.CHAT_ENABLE = enable;
    }

    public void setSIGN(String sign) {
        // Setting the same sign keeps the messages. A different sign runs clearItems, which drops
        // every message and also turns the chat off.
        if(!this.SIGN.equals(sign)) clearItems();
        this.SIGN = sign;
    }

    /**
     * Returns true only when a new message with self "0" is appended. Updates and other appends
     * return false. An empty id is ignored, and a null id throws on equals.
     */
    public boolean addItem(String id, String date, String self, String text, String stamp) {
        boolean new_msg = false;
        if(!id.equals("")) {
            // Messages are matched by stamp, not id. A repeated stamp replaces id, date, self and
            // text in place and leaves that message's unread flag as it was.
            int item = this.YSTAMP.indexOf(stamp);
            if(item != -1) {
                this.YID.set(item, id);
                this.YDATE.set(item, date);
                this.YSELF.set(item, self);
                this.YTEXT.set(item, text);
                Logs.m("[CHAT] set: " + this.YTEXT.get(item));
            }
            else {
                this.YID.add(id);
                this.YDATE.add(date);
                this.YSELF.add(self);
                this.YTEXT.add(text);
                this.YSTAMP.add(stamp);
                Logs.m("[CHAT] add: " + text);
                if (self.equals("0")) {
                    this.NEW_MESSAGE.add("0");
                    new_msg = true;
                } else {
                    this.NEW_MESSAGE.add("1");
                }
            }
        }
        return new_msg;
    }

    public void makeViewedMessage() {
        for (int item = 0; item < this.YID.size(); item++) {
            Logs.m("[CHAT] makeViewed: " + this.YTEXT.get(item));
            this.NEW_MESSAGE.set(item, "1");
        }
    }

    /**
     * Returns true when no flag is "0", so an empty chat counts as fully viewed.
     */
    public boolean isViewedMessage() {
        for (int item = 0; item < this.YID.size(); item++) {
            if(this.NEW_MESSAGE.get(item).equals("0")) return false;
        }
        return true;
    }

    public boolean clearItems() {
        this.YID.clear();
        this.YDATE.clear();
        this.YSELF.clear();
        this.YTEXT.clear();
        this.NEW_MESSAGE.clear();
        this.YSTAMP.clear();
        this.CHAT_ENABLE = false;
        return true;
    }

}
