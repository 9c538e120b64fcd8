/*
 * Gson-mapped relation state toward another entity. Each is* check tests one bit of Flags against
 * a RelationFlag value, so several relations can hold at once; Liked and Followed are separate
 * ints that these checks do not read.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.events.RelationFlag;

public class ModelRelations
{
    @SerializedName("liked")
    public int Liked=0;
    @SerializedName("following")
    public int Followed=0;

    @SerializedName("flags")
    public int Flags=0;


    public boolean isLiked()
    {
        return ((Flags & RelationFlag.Liked.getValue())!=0);
    }

    public boolean isFollowing()
    {
        return ((Flags & RelationFlag.Following.getValue())!=0);
    }

    public boolean isFriend()
    {
        return ((Flags & RelationFlag.Firend.getValue())!=0);
    }


    public boolean isFriendRequested()
    {
        return ((Flags & RelationFlag.FriendRequested.getValue())!=0);
    }

    public boolean isPartner()
    {
        return ((Flags & RelationFlag.Partner.getValue())!=0);
    }
}
