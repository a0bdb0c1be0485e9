/*
 * Holds three integer codes as instance fields with fixed starting values.
 */
package com.belsara.network.http;

public class Constants {

    public int codeA = 74102;
    public int codeB = 12337;
    public int codeC = 3830;
}
