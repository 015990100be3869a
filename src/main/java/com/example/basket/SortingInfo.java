/*
 * Public-field data holder: error flag and text, message, order number, stage, current goods, cell
 * and string list.
 */
package com.example.basket;

import java.util.ArrayList;

public class SortingInfo {
    public String message;
    public boolean error;
    public String errordesc;
    public String order_num;
    public int stage;
    public String currgood;
    public String cell;

    public ArrayList<String> goodlist;
}
