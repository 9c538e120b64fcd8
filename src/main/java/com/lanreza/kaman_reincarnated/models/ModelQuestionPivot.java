/*
 * Holds a question's display order, read from the JSON key zorder.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

public class ModelQuestionPivot
{
    @SerializedName("zorder")
    public int Order;
}
