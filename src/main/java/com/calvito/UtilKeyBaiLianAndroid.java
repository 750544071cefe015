/*
 * Holds the string constants that name the bailian channel and its start and stop commands.
 */
package com.calvito;

public class UtilKeyBaiLianAndroid {


    public static final String bl_channel_bailian = "bailian";







    /**
     * 开始百炼项目
     */
    public static final String bl_start = "bl_start";
    /**
     * 结束百炼项目
     */
    public static final String bl_stop = "bl_stop";

}
