package com.dorlaren.intellectual;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookups use the first "[title]" and the first "{title}", so only the first group of a repeated
 * title is read.
 */
public class Gad {

    /* GAD is a custom text format that stores data in titled groups:
     * [title][key=value]...{title}
     */
    String gadValue = "";
    boolean islist = false;
    int listno = 0;

    public Gad(String data) {
        this.gadValue = data;
    }

    public String getDat(){
        return gadValue;
    }

    // will get the data from a designated key.
    public String getDataAt(String key, String title){
        // Returns the value of the first "[key=" in the group, or "" when the group or the key is
        // missing. For example, "[file][path=/a.mp4][size=10]{file}" with ("size","file") gives
        // "10". "[path=" does not match "[path0=". Values cannot contain "]".
        String rex = "";
        String gadValue = this.gadValue;
        try {
            gadValue = gadValue.substring(gadValue.indexOf("["+title+"]"), gadValue.indexOf("{"+title+"}"));
        }catch (Exception e){
            return rex;
        }

        try {
            int start = gadValue.indexOf("[" + key + "=");
            int end = 0;
            if(start > -1){
               // With no "]" after the key, substring throws and the whole group text is returned.
               end = gadValue.indexOf("]", start);
                gadValue = gadValue.substring(start, end);
                rex = gadValue.replace("[" + key + "=", "");
            }else{
                return rex;
            }
        }catch (Exception e){
            return gadValue;
        }

        try {
            rex = rex.replace("]", "");
        }catch(Exception e){}
        return rex;
    }


    // will set Data to a designated key - i.e if the key is available.
    // returns 1 if completed and zero if otherwise.
    public int setDataAt(String data, String key, String title){
        String gadValue = this.gadValue;
        int pos = 0;
        int end = 0;
        int status = 0;
        try {
            int startt = gadValue.indexOf("["+title+"]");
            int endt = gadValue.indexOf("{"+title+"}");

            pos = gadValue.indexOf("[" + key + "=", startt);
            end = gadValue.indexOf("]", pos);
            if(startt > -1 && pos > -1 && pos < endt){
                // The offset key.length() + 2 skips "[", the key and "=".
                this.gadValue = gadValue.substring(0, pos + key.length() + 2) + data + gadValue.substring(end);
                status = 1;
            }
        }catch (Exception e){}
        return status;
    }
    // will insert a key right after the head of a designated title
    public int addKey(String data, String key, String title){
        String gadValue = this.gadValue;
        int status = 0;
        try {
            int startt = gadValue.indexOf("["+title+"]");
            if(startt > -1){
                this.gadValue = gadValue.substring(0, startt + title.length() + 2) + "["+ key +"=" + data +"]" +  gadValue.substring(startt + title.length() + 2, gadValue.length());
                status = 1;
            }
        }catch (Exception e){}
    return status;
    }

    // will append an empty title head
    public void addHead(String title){
        gadValue += "["+ title +"]" +"{"+title+"}";
    }

    /**
     * Returns the key's offset inside the group, or -1 when it is absent. It returns 0 when the
     * title or its end is missing. A found key is never at 0, because the group starts with
     * "[title]".
     */
    public int checkKeyExists(String key, String title){
        String gadValue = this.gadValue;
        int pos = 0;
        try {
            int startt = gadValue.indexOf("["+title+"]");
            int endt = gadValue.indexOf("{"+title+"}");
            if(startt > -1){
                pos = (gadValue.substring(startt, endt)).indexOf("[" + key + "=");
            }
        }catch (Exception e){
            return pos;
        }
        return pos;
    }

    public int checkHeadExists(String title){
        String gadValue = this.gadValue;
        int startt = gadValue.indexOf("["+title+"]");
        if(startt > -1){
            return 1;
        }else{
            return 0;
        }
    }

    /**
     * Reads key0 through keyN, where N is the list value, and skips empty values. parseInt throws
     * when list is missing.
     */
    public String[] getAll(String key, String title){
        List places = new ArrayList();
        int list = Integer.parseInt(getDataAt("list", title));
        for(int i = 0; i <= list; i++){
            String val = getDataAt(key+String.valueOf(i), title);
            if(!val.isEmpty()) {
                places.add(val);
            }
        }
        String values[] = new String[places.size()];
        for (int i = 0; i < places.size(); i++) {
            values[i] = places.get(i).toString();
        }
        return values;
    }

    public boolean isList(){
        return this.islist;
    }

    public void createList(String title){
        gadValue += "["+ title +"][list=0]{"+title+"}";
    }

    /**
     * Each entry goes right after the head, so entries appear newest first. list is raised only
     * past the stored value and the numbers this instance has seen.
     */
    public void addToList(String data, String key, String title, int no){
        String gadValue = this.gadValue;
        try {
            int startt = gadValue.indexOf("["+title+"]");

            if(startt > -1){
                this.gadValue = gadValue.substring(0, startt + title.length() + 2) + "["+ key+String.valueOf(no) +"=" + data +"]" +  gadValue.substring(startt + title.length() + 2, gadValue.length());
                if(no > listno && no > Integer.parseInt(this.getDataAt("list", title))){
                    listno = no;
                    this.setDataAt(String.valueOf(no), "list", title);
                }
            }
        }catch (Exception e){}
    }

    public int setDataAtIndex(String data, String key, String title, int index){
        String gadValue = this.gadValue;
        int pos = 0;
        int end = 0;
        int status = 0;
        key += String.valueOf(index);
        try {
            int startt = gadValue.indexOf("["+title+"]");
            int endt = gadValue.indexOf("{"+title+"}");
            pos = gadValue.indexOf("[" + key + "=", startt);
            end = gadValue.indexOf("]", pos);
            if(startt > -1 && pos > -1 && pos < endt){
                this.gadValue = gadValue.substring(0, pos + key.length() + 2) + data + gadValue.substring(end);
                status = 1;
            }
        }catch (Exception e){}
        return status;
    }

    public static void fri(int nat){}
}
