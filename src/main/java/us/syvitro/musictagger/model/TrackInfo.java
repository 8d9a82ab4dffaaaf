/*
 * Holds a track's fixed numeric id and a mutable name, which stays null until setName is called.
 */
package us.syvitro.musictagger.model;

public class TrackInfo {
    private final long id;
    private String name;

    public TrackInfo(long id){
        this.id = id;
    }

    public long getId(){
        return id;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }
}
