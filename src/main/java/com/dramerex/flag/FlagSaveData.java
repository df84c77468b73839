/*
 * Holds the game's persistent state. Flag values go through BaseSaveData's keyed getBoolean,
 * setBoolean and setInt. The Facebook id, the Facebook name and a Vector of FacebookUser
 * leaderboard entries are plain fields, serialized along with the object. FlagSaveDataManager
 * creates it with the constructor defaults, then reads and writes it as a single object.
 */
package com.dramerex.flag;

import android.util.Log;

import base.BaseSaveData;

import java.io.Serializable;
import java.util.Collections;
import java.util.Vector;

public class FlagSaveData extends BaseSaveData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String facebookId, facebookName;
    private Vector<FacebookUser> leaderboard;

    public boolean isDonationMade() {
        return getBoolean("donationMade");
    }

    public void setDonationMade(boolean donationMade) {
        setBoolean("donationMade", donationMade);
    }

    public boolean isLeaderboardUpdated() {
        return getBoolean("leaderboardUpdated");
    }

    public void setLeaderboardUpdated(boolean leaderboardUpdated) {
        setBoolean("leaderboardUpdated", leaderboardUpdated);
    }

    public boolean isFacebookConnected() {
        return getBoolean("facebookConnected");
    }

    public void setFacebookConnected(boolean facebookConnected) {
        setBoolean("facebookConnected", facebookConnected);
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getFacebookName() {
        return facebookName;
    }

    public void setFacebookName(String facebookName) {
        this.facebookName = facebookName;
    }

    /**
     * Formats one entry as id|name|score; for example, id u1, name n1 and score 30 give
     * "u1|n1|30". An out-of-range index is caught and yields null.
     */
    public String getLeaderboardInfo(int index) {

        try {
            FacebookUser user = leaderboard.get(index);
            return user.id + "|" + user.name + "|" + user.score;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * An exception while reading the size is caught and reported as length 0.
     */
    public int getLeaderboardLength() {

        try {
            return leaderboard.size();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public void resetFriendInfo() {
        leaderboard.clear();
    }

    /**
     * indexOf matches through FacebookUser.equals, which compares only id. A user already present
     * is replaced in place, so the list keeps one entry per id.
     */
    public void addFriendInfo(FacebookUser user) {
        try {
            Log.v("addFriendInfo", "friend : " + user);

            int index = leaderboard.indexOf(user);

            if (index == -1) {
                leaderboard.add(user);
            } else {
                Log.v("addFriendInfo", "duplcated object : " + user);
                leaderboard.set(index, user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts with FacebookUser.compareTo: ascending score with ties broken by id, so index 0 holds
     * the lowest score.
     */
    public void sortFriendInfo() {
        Collections.sort(leaderboard);
    }

    /**
     * Sets defaults of level 1, flagCount 5 and firstRun true. Passing true also seeds 9000 gold;
     * otherwise no gold is set here. The leaderboard list is created here, so a new object starts
     * with an empty list.
     */
    public FlagSaveData(boolean flagstestergold) {
        super(358303, 258349, 246411);

        setInt("level", 1);

        setInt("flagCount", 5);
        setBoolean("firstRun", true);
        if (flagstestergold == true)
            setInt("gold", 9000);

        leaderboard = new Vector<FacebookUser>();
    }
}
