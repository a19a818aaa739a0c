/*
 * Pairs a topic name with a completion flag and a list of Chapter entries.
 */
package app.model;

import java.util.ArrayList;

public class Topic {
    public String name = "";
    public boolean completed = false;
    public ArrayList<Chapter> questions = new ArrayList<>();

    public Topic(String name){
        this.name = name;
    }
}
