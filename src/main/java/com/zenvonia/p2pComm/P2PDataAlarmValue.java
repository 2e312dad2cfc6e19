/*
 * Declares an empty class with no fields or methods.
 */
package com.zenvonia.p2pComm;

public class P2PDataAlarmValue {
}
